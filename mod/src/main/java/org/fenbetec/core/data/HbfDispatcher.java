/*
 * Coordinates vehicles over a fixed set of rails so that only one vehicle at a time holds a route
 * through any shared space. initialize rewrites the affected rails once and registers a State for
 * the simulator. After that, decide is consulted per vehicle and path index: it builds a Request
 * covering the controlled stretch plus clearance, queues it, and grants a Lease to the
 * best-scoring clear request. State.refresh, run once per timestamp, drops or shrinks leases and
 * rebuilds occupied-space cells. blocked records each hold so stopMargin can shorten the stop
 * distance in the same tick.
 */
package org.fenbetec.core.data;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.fenbetec.core.Main;
import org.fenbetec.core.generated.data.VehicleSchema;
import org.fenbetec.core.serializer.JsonReader;
import org.fenbetec.core.serializer.JsonWriter;
import org.fenbetec.core.simulation.Simulator;
import org.fenbetec.core.tool.Vector;
import org.fenbetec.libraries.com.google.gson.JsonArray;
import org.fenbetec.libraries.com.google.gson.JsonObject;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectImmutableList;

public final class HbfDispatcher {

	private static final long S80_DEPOT = 4184562796684823370L;
	private static final long S60_DEPOT = -7279813607627237182L;
	private static final int OLD_HBF = 14263361;
	private static final int OLD_LINE = 2197451;
	/**
	 * Controlled rails whose keys are in this set get a 40 target speed instead of 60 during
	 * migration, and existing 60 limits on them are also lowered.
	 */
	private static final Set<Key> DEPOT_NECK = Set.of(
			Key.of(new Position(-326, 73, -17), new Position(-310, 73, -13)),
			Key.of(new Position(-337, 72, -9), new Position(-310, 73, -13)),
			Key.of(new Position(-310, 73, -13), new Position(-276, 74, -10))
	);
	/**
	 * One State per Data, stored weakly so it goes away with its simulator; the map is
	 * synchronized, but the State inside it is not.
	 */
	private static final Map<Data, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * Private fields are read by reflection; if either field is missing, find throws and loading
	 * this class fails.
	 */
	private static final Field PROGRESS = find(VehicleSchema.class, "railProgress");
	private static final Field VEHICLES = find(Siding.class, "vehicles");

	private HbfDispatcher() {
	}

	/**
	 * Throws ExceptionInInitializerError because it runs only from static field initialisers.
	 */
	private static Field find(Class<?> clazz, String name) {
		try {
			final Field field = clazz.getDeclaredField(name);
			field.setAccessible(true);
			return field;
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Normalises endpoint order so a rail has one key whichever way it is stored or travelled.
	 * This lets keys built from Rail, PathData and layout coordinates be compared directly.
	 */
	private record Key(Position a, Position b) {

		static Key of(Position a, Position b) {
			return a.compareTo(b) <= 0 ? new Key(a, b) : new Key(b, a);
		}

		static Key of(Rail rail) {
			return of(rail.getPosition1(), rail.getPosition2());
		}

		static Key of(PathData data) {
			return of(data.getOrderedPosition1(), data.getOrderedPosition2());
		}
	}

	/**
	 * Each layout line holds two coordinates back to back: indices 0 to 2 are the first point and
	 * 3 to 5 are the second.
	 */
	private static Position point(long[] line, int start) {
		return new Position(line[start], line[start + 1], line[start + 2]);
	}

	private static double progress(Vehicle vehicle) {
		try {
			return PROGRESS.getDouble(vehicle);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Collects every vehicle from every siding by reading the private list reflectively; any
	 * reflection failure becomes an IllegalStateException.
	 */
	private static List<Vehicle> vehicles(Data data) {
		final List<Vehicle> result = new ArrayList<>();
		try {
			for (Siding siding : data.sidings) {
				for (Vehicle vehicle : (Iterable<Vehicle>) VEHICLES.get(siding)) {
					result.add(vehicle);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return result;
	}

	/**
	 * Runs only when both depots exist: rewrites signal colours and speed limits of the controlled and direction rails,
	 * registers the dispatcher state and regenerates the two depots.
	 */
	public static void initialize(Simulator simulator) {
		// Without both depots nothing is changed and no State is stored, so decide, stopMargin and
		// the report methods treat the simulator as inactive.
		if (!simulator.depotIdMap.containsKey(S80_DEPOT) || !simulator.depotIdMap.containsKey(S60_DEPOT)) {
			return;
		}

		final State state = new State();
		final Map<Key, Position> leaving = new HashMap<>();
		// Maps each direction segment to its first point, the end that keeps a speed limit after
		// the rewrite.
		for (long[] line : HbfLayout.DIRECTIONS) {
			leaving.put(Key.of(point(line, 0), point(line, 3)), point(line, 0));
		}
		final Map<Key, Rail> existing = new HashMap<>();
		for (Rail rail : simulator.rails) {
			existing.put(Key.of(rail), rail);
		}
		// If any direction segment is absent, the method returns before touching rails or
		// registering state.
		for (Key key : leaving.keySet()) {
			if (!existing.containsKey(key)) {
				Main.LOGGER.error("Hbf v2: existing return-track segment missing; no migration applied: {}", key);
				return;
			}
		}
		for (long[] line : HbfLayout.CONTROL) {
			final Key key = Key.of(point(line, 0), point(line, 3));
			if (existing.containsKey(key)) {
				state.controlled.add(key);
			}
		}
		final List<Rail> remove = new ArrayList<>();
		final List<Rail> replacement = new ArrayList<>();
		// Only rails that are controlled, that carry OLD_LINE, or that are direction segments are
		// rebuilt. Each one is rebuilt through a JSON round trip so every other serialized
		// property is carried over.
		for (Rail original : simulator.rails) {
			final Key key = Key.of(original);
			final boolean recolour = state.controlled.contains(key) || original.getSignalColors().contains(OLD_LINE);
			final Position leavingEnd = leaving.get(key);
			if (!recolour && leavingEnd == null) {
				continue;
			}
			final JsonObject object = new JsonObject();
			original.serializeData(new JsonWriter(object));
			final JsonArray colours = new JsonArray();
			for (int signalColour : original.getSignalColors()) {
				// Both old marker colours are removed; any other colour is kept in its original
				// order.
				if (signalColour != OLD_HBF && signalColour != OLD_LINE) {
					colours.add(signalColour);
				}
			}
			object.add("signalColors", colours);
			if (state.controlled.contains(key)) {
				// Converts metres per millisecond to km/h, for example 0.0111 × 3600 rounds to 40.
				// A zero limit stays 0.
				final long firstLimit = original.getSpeedLimitMetersPerMillisecond(original.getPosition1()) == 0 ? 0 : Math.round(original.getSpeedLimitMetersPerMillisecond(original.getPosition1()) * 3600);
				final long secondLimit = original.getSpeedLimitMetersPerMillisecond(original.getPosition2()) == 0 ? 0 : Math.round(original.getSpeedLimitMetersPerMillisecond(original.getPosition2()) * 3600);
				final long target = DEPOT_NECK.contains(key) ? 40 : 60;
				// Limits of 20 or 40 are raised to the target on every controlled rail. A limit of
				// 60 is changed only on neck rails, where it drops to 40; any other value is left
				// as is.
				if (firstLimit == 20 || firstLimit == 40 || firstLimit == 60 && DEPOT_NECK.contains(key)) {
					object.addProperty("speedLimit1", target);
				}
				if (secondLimit == 20 || secondLimit == 40 || secondLimit == 60 && DEPOT_NECK.contains(key)) {
					object.addProperty("speedLimit2", target);
				}
			}
			// Runs after the controlled rewrite, so on a rail that is both, these limits win. The
			// leaving end keeps the higher of the two old km/h limits and the other end gets 0.
			if (leavingEnd != null) {
				final boolean firstEnd = original.getPosition1().equals(leavingEnd);
				final long oldSpeed = Math.max(
						original.getSpeedLimitKilometersPerHour(false),
						original.getSpeedLimitKilometersPerHour(true)
				);
				object.addProperty("speedLimit1", firstEnd ? oldSpeed : 0);
				object.addProperty("speedLimit2", firstEnd ? 0 : oldSpeed);
			}
			final Rail converted = new Rail(new JsonReader(object));
			// Throwing here leaves simulator.rails untouched, because removal and insertion happen
			// only after every rail has converted.
			if (!converted.isValid()) {
				throw new IllegalStateException("Invalid existing rail after direction update: " + key);
			}
			remove.add(original);
			replacement.add(converted);
		}
		// Originals are swapped out in one pass and followed by sync, so rebuilt rails are in
		// place before the state becomes reachable through STATES.
		simulator.rails.removeAll(remove);
		simulator.rails.addAll(replacement);

		simulator.sync();
		STATES.put(simulator, state);
		final Platform west = simulator.platformIdMap.get(-4651749090107679922L);
		// Only a dwell time above 15000 is lowered; a missing platform or a shorter dwell is left
		// alone.
		if (west != null && west.getDwellTime() > 15000) {
			west.setDwellTime(15000);
		}

		final ObjectArrayList<Depot> regeneratedDepots = new ObjectArrayList<>();
		for (Depot depot : simulator.depots) {
			if (depot.getId() != S80_DEPOT && depot.getId() != S60_DEPOT) {
				continue;
			}
			// Sidings are matched to depots by name. Their vehicles are cleared before
			// regeneration, and only the S80 depot's sidings are set to at most 12 vehicles.
			for (Siding siding : simulator.sidings) {
				if (siding.getDepotName().equals(depot.getName())) {
					siding.clearVehicles();
					if (depot.getId() == S80_DEPOT) {
						siding.setMaxVehicles(12);
					}
				}
			}
			regeneratedDepots.add(depot);
		}
		Depot.generateDepots(simulator, regeneratedDepots);
		Main.LOGGER.info("Hbf v2: using existing separate S80 return track; routes regenerate, schedules preserved. {} route-control rails, {} direction rails.", state.controlled.size(), leaving.size());
	}

	/**
	 * Space currently occupied by one on-route vehicle, as packed cells.
	 */
	private record Body(long id, Set<Long> cells) {
	}

	/**
	 * The part of one path segment, in path distance, that a request or lease claims, with the
	 * cells for it.
	 */
	private record Coverage(PathData path, double start, double end, Set<Long> cells) {
	}

	/**
	 * A granted route. Its cells shrink in refresh as the vehicle's tail moves past covered track,
	 * and it is dropped once the tail passes exit.
	 */
	private static final class Lease {
		long id;
		int start;
		int end;
		double exit;
		Set<Long> cells;
		Vehicle vehicle;
		List<Coverage> coverage;
		/**
		 * Negative infinity makes the first refresh always compute the cells still held.
		 */
		double freedTail = Double.NEGATIVE_INFINITY;

		Lease(Request fresh) {
			id = fresh.id;
			start = fresh.start;
			end = fresh.end;
			exit = fresh.exit;
			cells = fresh.cells;
			vehicle = fresh.vehicle;
			coverage = fresh.coverage;
		}
	}

	private static final class Request {
		long id;
		long firstSeen;
		long lastSeen;
		int start;
		int end;
		int priority;
		double exit;
		Set<Long> cells;
		Vehicle vehicle;
		List<Coverage> coverage = new ArrayList<>();

		/**
		 * Compares only start index and vehicle id, so a recomputed request with the same start
		 * keeps its queue position and original cells.
		 */
		boolean sameRequest(Request other) {
			return start == other.start && id == other.id;
		}
	}

	private static final class State {
		final Set<Key> controlled = new HashSet<>();
		final Map<Long, Lease> leases = new HashMap<>();
		final Map<Long, Request> queue = new HashMap<>();
		final Map<Key, Set<Long>> plannedCells = new HashMap<>();
		List<Body> bodies = List.of();
		long snapshotAt = Long.MIN_VALUE;
		long grants;
		long terminalGrants;
		long departures;
		long longestWait;
		final Map<Long, double[]> stops = new HashMap<>();

		/**
		 * Runs at most once per timestamp because snapshotAt guards it. It expires stops and
		 * queued requests older than 10 000, ends finished leases, trims lease cells and rebuilds
		 * bodies.
		 */
		void refresh(Data data) {
			final long now = data.getCurrentMillis();
			if (snapshotAt == now) {
				return;
			}
			snapshotAt = now;
			stops.values().removeIf(value -> now - value[0] > 10_000);
			leases.values().removeIf(lease ->
					!lease.vehicle.getIsOnRoute()
							|| progress(lease.vehicle) - lease.vehicle.vehicleExtraData.getTotalVehicleLength() > lease.exit + 0.02
			);
			for (Lease lease : leases.values()) {
				// The tail keeps a 2 margin, and cells are recomputed only after it has moved at
				// least 2 since the last trim. This limits the cost of calling addCells every
				// tick.
				final double tail = progress(lease.vehicle) - lease.vehicle.vehicleExtraData.getTotalVehicleLength() - 2;
				if (tail - lease.freedTail < 2) {
					continue;
				}
				lease.freedTail = tail;
				final Set<Long> cells = new HashSet<>();
				for (Coverage part : lease.coverage) {
					// Coverage fully behind the tail is dropped. Coverage fully ahead keeps its
					// cached cells, and a partly passed segment is resampled from the tail onward.
					final double start = Math.max(part.start, tail);
					if (start >= part.end) {
						continue;
					}
					if (start <= part.start) {
						cells.addAll(part.cells);
					} else {
						addCells(cells, part.path, start - part.path.getStartDistance(), part.end - part.path.getStartDistance(), true);
					}
				}
				lease.cells = cells;
			}
			queue.values().removeIf(request -> now - request.lastSeen > 10_000 || !request.vehicle.getIsOnRoute());

			final List<Body> next = new ArrayList<>();
			for (Vehicle vehicle : vehicles(data)) {
				if (!vehicle.getIsOnRoute()) {
					continue;
				}
				final double front = progress(vehicle);
				final double rear = front - vehicle.vehicleExtraData.getTotalVehicleLength();
				final Set<Long> cells = new HashSet<>();
				final ObjectImmutableList<PathData> path = vehicle.vehicleExtraData.immutablePath;
				// Index 0 of the path is skipped, as are sidings and stretches shorter than 0.01.
				for (int i = 1; i < path.size(); i++) {
					final PathData pathData = path.get(i);
					final double start = Math.max(rear, pathData.getStartDistance());
					final double end = Math.min(front, pathData.getEndDistance());
					if (end - start < 0.01 || pathData.getRail().isSiding()) {
						continue;
					}
					final Rail rail = pathData.getRail();
					// Rails whose bounds fall outside a fixed box are skipped, so bodies only
					// record space near the controlled area.
					if (rail.railMath.maxX < -430 || rail.railMath.minX > 705 || rail.railMath.minY > 80 || rail.railMath.maxY < 55 || rail.railMath.maxZ < -120) {
						continue;
					}
					addCells(cells, pathData, start - pathData.getStartDistance(), end - pathData.getStartDistance(), false);
				}
				if (!cells.isEmpty()) {
					next.add(new Body(vehicle.getId(), cells));
				}
			}
			bodies = next;
		}

		/**
		 * A request is clear when its cells overlap no other vehicle's lease or body; the
		 * requester's own lease and body never block it.
		 */
		boolean clear(Request request) {
			for (Lease lease : leases.values()) {
				if (lease.id != request.id && intersects(request.cells, lease.cells)) {
					return false;
				}
			}
			for (Body body : bodies) {
				if (body.id != request.id && intersects(request.cells, body.cells)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Caches the cells of a whole segment under its undirected key, so both travel directions
		 * share one entry.
		 */
		Set<Long> full(PathData path) {
			return plannedCells.computeIfAbsent(Key.of(path), ignored -> {
				final Set<Long> result = new HashSet<>();
				addCells(result, path, 0, path.getEndDistance() - path.getStartDistance(), true);
				return result;
			});
		}
	}

	private static boolean intersects(Set<Long> first, Set<Long> second) {
		// Iterates the smaller set and probes the larger, so the cost follows the smaller size.
		if (first.size() > second.size()) {
			final Set<Long> temp = first;
			first = second;
			second = temp;
		}
		for (long value : first) {
			if (second.contains(value)) {
				return true;
			}
		}
		return false;
	}

	private static long cell(int x, int y, int z) {
		// Packs three 21-bit fields; negative values wrap, so x = -1 is stored as 0x1FFFFF.
		// Coordinates are taken modulo 2^21.
		return (long) (x & 0x1FFFFF) << 42 | (long) (y & 0x1FFFFF) << 21 | (z & 0x1FFFFF);
	}

	/**
	 * Samples the rail every 1.5 from start to end and marks cells around each point. x and z use
	 * 2-block cells, while y uses quarter-block cells up to 3.8 above the point. For example, y =
	 * 73 gives y cells 292 to 307.
	 */
	private static void addCells(Set<Long> cells, PathData path, double start, double end, boolean occupied) {
		final Rail rail = path.getRail();
		final double length = path.getEndDistance() - path.getStartDistance();
		// Distances arrive in travel order, but railMath measures from its own first position, so
		// travel from its second one is mirrored. With length 10, the range 2 to 5 becomes 5 to 8.
		if (path.reversePositions != rail.getPosition1().compareTo(rail.getPosition2()) > 0) {
			final double oldStart = start;
			start = length - end;
			end = length - oldStart;
		}
		// The last sample is clamped to end, so the segment's far edge is always marked.
		for (double distance = start; distance < end + 1.5; distance += 1.5) {
			final Vector point = rail.railMath.getPosition(Math.min(end, distance), false);
			final double radius = occupied ? 1.35 : 1.05;
			for (int x = (int) Math.floor((point.x - radius) / 2); x <= Math.floor((point.x + radius) / 2); x++) {
				for (int y = (int) Math.floor(point.y * 4); y <= Math.floor((point.y + 3.8) * 4); y++) {
					for (int z = (int) Math.floor((point.z - radius) / 2); z <= Math.floor((point.z + radius) / 2); z++) {
						cells.add(cell(x, y, z));
					}
				}
			}
		}
	}

	/**
	 * Moves the start back over any controlled segments just behind requestedStart, so a vehicle
	 * asking partway through a controlled run claims the whole run.
	 */
	private static Request request(State state, Vehicle vehicle, int requestedStart) {
		final ObjectImmutableList<PathData> path = vehicle.vehicleExtraData.immutablePath;
		int start = requestedStart;
		while (start > 0 && state.controlled.contains(Key.of(path.get(start - 1)))) {
			start--;
		}
		final Request request = new Request();
		request.id = vehicle.getId();
		request.vehicle = vehicle;
		request.start = start;
		request.cells = new HashSet<>();
		// Past each controlled run, uncontrolled track is claimed for vehicle length plus 10. For
		// a length of 100, a 60 segment uses 60 and the next uses 50, then the loop stops.
		double carry = vehicle.vehicleExtraData.getTotalVehicleLength() + 10;
		boolean section = false;
		for (int i = start; i < path.size(); i++) {
			final PathData data = path.get(i);
			if (state.controlled.contains(Key.of(data))) {
				request.end = i;
				request.exit = data.getEndDistance();
				final Set<Long> full = state.full(data);
				request.cells.addAll(full);
				request.coverage.add(new Coverage(data, data.getStartDistance(), data.getEndDistance(), full));
				section = false;
			} else {
				if (!section) {
					section = true;
					carry = vehicle.vehicleExtraData.getTotalVehicleLength() + 10;
				}
				final double length = Math.min(carry, data.getEndDistance() - data.getStartDistance());
				final Set<Long> cells = new HashSet<>();
				addCells(cells, data, 0, length, true);
				request.cells.addAll(cells);
				request.coverage.add(new Coverage(data, data.getStartDistance(), data.getStartDistance() + length, cells));
				carry -= length;
				if (carry <= 0) {
					break;
				}
			}
		}
		// Priority depends on the segment right after the last controlled one: a siding gets 4,
		// and any other rail except the two listed ids gets 3.
		final PathData next = path.get(Math.min(request.end + 1, path.size() - 1));
		final long destination = next.getSavedRailBaseId();
		// Routes continuing onto these two rails get the lowest priority
		if (destination == 5792744889672580268L || destination == -6234948527477593755L) {
			request.priority = 0;
		} else if (next.getRail().isSiding()) {
			request.priority = 4;
		} else if (next.getRail().isPlatform()) {
			request.priority = 3;
		} else {
			request.priority = 3;
		}
		return request;
	}

	/**
	 * Returns -1 for states or rails this class does not handle. It returns 0 when an owned lease
	 * covers pathIndex or a route is granted or clear, and 1 when the vehicle is held.
	 */
	public static int decide(Vehicle vehicle, Data data, int pathIndex, double ignoredSpeed, boolean resting, boolean stopped) {
		final State state = STATES.get(data);
		if (state == null || pathIndex < 0 || pathIndex >= vehicle.vehicleExtraData.immutablePath.size()) {
			return -1;
		}
		final PathData path = vehicle.vehicleExtraData.immutablePath.get(pathIndex);
		if (!state.controlled.contains(Key.of(path))) {
			return -1;
		}
		state.refresh(data);
		final Lease held = state.leases.get(vehicle.getId());
		if (held != null && pathIndex >= held.start && pathIndex <= held.end) {
			return 0;
		}
		final Request request = request(state, vehicle, pathIndex);
		// Vehicles that are stopped or not resting only get an immediate clearance check; they are
		// never queued and never receive a lease.
		if (stopped || !resting) {
			return state.clear(request) ? 0 : 1;
		}
		final long now = data.getCurrentMillis();
		Request existing = state.queue.get(vehicle.getId());
		if (existing == null || !existing.sameRequest(request)) {
			request.firstSeen = now;
			state.queue.put(vehicle.getId(), request);
			existing = request;
		}
		existing.lastSeen = now;
		// A request always waits at least one tick after entering the queue, so waiting vehicles
		// seen in the same tick can compete.
		if (now == existing.firstSeen || !state.clear(existing)) {
			return blocked(state, vehicle, path, data);
		}
		Request winner = null;
		int bestScore = Integer.MIN_VALUE;
		for (Request candidate : state.queue.values()) {
			if (now == candidate.firstSeen || !state.clear(candidate)) {
				continue;
			}
			// The score adds one point per 30 000 of waiting, up to 8. Priority 3 after 95 000
			// scores 6 and beats priority 4 after 10 000. Ties go to the earlier arrival, then the
			// lower id.
			final int score = candidate.priority + (int) Math.min(8, (now - candidate.firstSeen) / 30000);
			if (winner == null || score > bestScore
					|| score == bestScore && (candidate.firstSeen < winner.firstSeen
					|| candidate.firstSeen == winner.firstSeen && candidate.id < winner.id)) {
				winner = candidate;
				bestScore = score;
			}
		}
		if (winner == null || winner.id != vehicle.getId()) {
			return blocked(state, vehicle, path, data);
		}
		// The lease is built from the queued request, not the freshly computed one, so it keeps
		// the cells claimed when queuing began.
		state.leases.put(vehicle.getId(), new Lease(existing));
		state.queue.remove(vehicle.getId());
		state.grants++;
		if (existing.priority == 0) {
			state.terminalGrants++;
		}
		if (existing.priority == 3) {
			state.departures++;
		}
		state.longestWait = Math.max(state.longestWait, now - existing.firstSeen);
		return 0;
	}

	/**
	 * Records the tick and the start distance of the held segment so that stopMargin can match
	 * this hold later in the same tick.
	 */
	private static int blocked(State state, Vehicle vehicle, PathData path, Data data) {
		state.stops.put(vehicle.getId(), new double[]{data.getCurrentMillis(), path.getStartDistance()});
		return 1;
	}

	public static double stopMargin(double original, Vehicle vehicle, Data data, double progress, boolean resting) {
		if (original < 0 || resting) {
			return original;
		}
		final State state = STATES.get(data);
		if (state == null) {
			return original;
		}
		final double[] recorded = state.stops.get(vehicle.getId());
		// Applies only when the stop point, progress plus original, lies within 0.05 of the
		// recorded segment start in the same tick. With progress 100, original 20 and a record of
		// 120, the result is 12.
		if (recorded == null || recorded[0] != data.getCurrentMillis() || Math.abs(progress + original - recorded[1]) > 0.05) {
			return original;
		}
		// The vehicle was held at this point in the current tick, so it stops 8 earlier
		return Math.max(0, original - 8);
	}

	/**
	 * Counters are cumulative since initialize; queued and active_routes are current sizes.
	 */
	public static String diagnostics(Data data) {
		final State state = STATES.get(data);
		return state == null ? "inactive"
				: "grants=" + state.grants + " departure_grants=" + state.departures
				+ " terminal_grants=" + state.terminalGrants + " longest_wait_ms=" + state.longestWait
				+ " queued=" + state.queue.size() + " active_routes=" + state.leases.size();
	}

	public static String debug(Data data) {
		final State state = STATES.get(data);
		if (state == null) {
			return "inactive";
		}
		final StringBuilder result = new StringBuilder();
		// Lists every lease, then every waiting request with the leases and bodies whose cells
		// overlap it, which are the same checks clear uses.
		for (Lease lease : state.leases.values()) {
			result.append("LEASE ").append(lease.id).append(" idx=").append(lease.start).append("..").append(lease.end)
					.append(" head=").append(progress(lease.vehicle)).append(" end=").append(lease.exit).append('\n');
		}
		for (Request request : state.queue.values()) {
			result.append("WAIT ").append(request.id).append(" priority=").append(request.priority)
					.append(" since=").append(request.firstSeen).append(" head=").append(progress(request.vehicle))
					.append(" idx=").append(request.start).append("..").append(request.end).append(" blockers=");
			for (Lease lease : state.leases.values()) {
				if (lease.id != request.id && intersects(request.cells, lease.cells)) {
					result.append("lease:").append(lease.id).append(' ');
				}
			}
			for (Body body : state.bodies) {
				if (body.id != request.id && intersects(request.cells, body.cells)) {
					result.append("body:").append(body.id).append(' ');
				}
			}
			result.append('\n');
		}
		return result.toString();
	}
}
