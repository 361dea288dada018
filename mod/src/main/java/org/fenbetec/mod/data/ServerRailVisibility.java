/*
 * Decides which clients receive each rail update by keeping, for each rail, a list of clients
 * whose update radius reaches it. beginRailTick snapshots client positions and radii, rebuilds a
 * 256-block XZ grid of rail bounding boxes when rails changed, and requeries subscriptions when
 * clients moved. updateClients then only reads those lists while it runs on the tick thread
 * between beginRailTick and endRailTick. Calls from other threads or outside a tick fall back to
 * testing every client's distance directly.
 */
package org.fenbetec.mod.data;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import org.fenbetec.core.data.Client;
import org.fenbetec.core.data.Data;
import org.fenbetec.core.data.Position;
import org.fenbetec.core.data.Rail;
import org.fenbetec.core.simulation.Simulator;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArraySet;

public final class ServerRailVisibility {

	/**
	 * Grid cells are 256 blocks square; a rail box or query spanning more than MAX_CELLS cells is
	 * not indexed cell by cell.
	 */
	private static final int CELL_SIZE = 256;
	private static final int MAX_CELLS = 256;

	private final Data data;
	private final ObjectArraySet<Client> clients;
	private final IdentityHashMap<Rail, Entry> entries = new IdentityHashMap<>();
	private final Long2ObjectOpenHashMap<List<Entry>> cells = new Long2ObjectOpenHashMap<>();
	private final List<Entry> overflow = new ArrayList<>();
	private final List<Entry> subscribedEntries = new ArrayList<>();
	private final List<ClientSnapshot> snapshots = new ArrayList<>();
	/**
	 * Entries in the order data.rails iterates, so updateClients can match the next expected rail
	 * by position instead of by map lookup.
	 */
	private Entry[] railOrder = new Entry[0];
	private int railCursor;
	private boolean railOrderDirty;
	/**
	 * Starts true so the first beginRailTick builds the grid.
	 */
	private boolean dirty = true;
	private Thread railTickThread;
	private long queryStamp;

	public interface Owner {
		ServerRailVisibility mtr$getRailVisibility();
	}

	public ServerRailVisibility(Data data, ObjectArraySet<Client> clients) {
		this.data = data;
		this.clients = clients;
	}

	public void invalidate() {
		dirty = true;
	}

	/**
	 * Cleared first so no call made while rebuilding uses half-built lists; it is set to the
	 * calling thread only at the end.
	 */
	public void beginRailTick() {
		railTickThread = null;
		railCursor = 0;
		final boolean clientsChanged = snapshotClients();
		// A count mismatch catches rails added or removed without invalidate; with an equal count,
		// a changed order only needs railOrder refilled in place.
		if (dirty || entries.size() != data.rails.size()) {
			rebuildRails();
			rebuildSubscriptions();
		} else {
			if (railOrderDirty) {
				int index = 0;
				for (final Rail rail : data.rails) {
					railOrder[index++] = entries.get(rail);
				}
				railOrderDirty = false;
			}
			if (clientsChanged) {
				rebuildSubscriptions();
			}
		}
		railTickThread = Thread.currentThread();
	}

	public void endRailTick() {
		railTickThread = null;
	}

	public void updateClients(Rail rail, boolean needsUpdate) {
		if (railTickThread != Thread.currentThread()) {
			updateDirectly(clients, rail, needsUpdate);
			return;
		}
		// Assumes rails are updated in the same order as data.rails; on a mismatch the entry is
		// still found by identity, and the order is flagged for refresh next tick.
		final Entry expected = railCursor < railOrder.length ? railOrder[railCursor++] : null;
		final Entry entry;
		if (expected != null && expected.rail == rail) {
			entry = expected;
		} else {
			railOrderDirty = true;
			entry = entries.get(rail);
		}
		// An unknown rail was added since the last rebuild, so the grid is marked dirty and this
		// update checks the tick's client snapshots directly.
		if (entry == null) {
			dirty = true;
			for (int i = 0; i < snapshots.size(); i++) {
				final ClientSnapshot snapshot = snapshots.get(i);
				if (rail.closeTo(snapshot.position, snapshot.radius)) {
					snapshot.client.update(rail, needsUpdate);
				}
			}
		} else if (entry.subscribers != null) {
			for (int i = 0; i < entry.subscribers.size(); i++) {
				entry.subscribers.get(i).update(rail, needsUpdate);
			}
		}
	}

	public static void updateClients(Simulator simulator, Rail rail, boolean needsUpdate) {
		// Simulators that do not implement Owner, or that return null, get the direct distance
		// check.
		final ServerRailVisibility visibility = simulator instanceof Owner ? ((Owner) simulator).mtr$getRailVisibility() : null;
		if (visibility == null) {
			updateDirectly(simulator.clients, rail, needsUpdate);
		} else {
			visibility.updateClients(rail, needsUpdate);
		}
	}

	private static void updateDirectly(ObjectArraySet<Client> clients, Rail rail, boolean needsUpdate) {
		for (final Client client : clients) {
			if (rail.closeTo(client.getPosition(), client.getUpdateRadius())) {
				client.update(rail, needsUpdate);
			}
		}
	}

	/**
	 * Reuses ClientSnapshot objects by index and reports a change if the count, any client
	 * identity, any coordinate or the radius differs; radii are compared by bit pattern, so NaN
	 * matches NaN.
	 */
	private boolean snapshotClients() {
		boolean changed = snapshots.size() != clients.size();
		int index = 0;
		for (final Client client : clients) {
			final Position position = client.getPosition();
			final double radius = client.getUpdateRadius();
			if (index == snapshots.size()) {
				snapshots.add(new ClientSnapshot());
			}
			final ClientSnapshot snapshot = snapshots.get(index++);
			final long x = position.getX();
			final long y = position.getY();
			final long z = position.getZ();
			changed |= snapshot.client != client || snapshot.x != x || snapshot.y != y || snapshot.z != z || Double.doubleToLongBits(snapshot.radius) != Double.doubleToLongBits(radius);
			snapshot.client = client;
			snapshot.position = position;
			snapshot.x = x;
			snapshot.y = y;
			snapshot.z = z;
			snapshot.radius = radius;
		}
		while (snapshots.size() > index) {
			snapshots.remove(snapshots.size() - 1);
		}
		return changed;
	}

	private void rebuildRails() {
		entries.clear();
		cells.clear();
		overflow.clear();
		subscribedEntries.clear();
		railOrder = new Entry[data.rails.size()];
		int index = 0;
		for (final Rail rail : data.rails) {
			final Entry entry = new Entry(rail);
			railOrder[index++] = entry;
			entries.put(rail, entry);
			// floorDiv puts negative coordinates in the correct cell: minX −1 and maxX 300 give
			// cells −1 to 1.
			final long minX = Math.floorDiv(rail.railMath.minX, CELL_SIZE);
			final long maxX = Math.floorDiv(rail.railMath.maxX, CELL_SIZE);
			final long minZ = Math.floorDiv(rail.railMath.minZ, CELL_SIZE);
			final long maxZ = Math.floorDiv(rail.railMath.maxZ, CELL_SIZE);
			// Rails whose box needs too many cells go to overflow, which every query scans.
			if (!boundedRange(minX, maxX, minZ, maxZ)) {
				overflow.add(entry);
				continue;
			}
			for (long x = minX; x <= maxX; x++) {
				for (long z = minZ; z <= maxZ; z++) {
					final long key = cellKey(x, z);
					List<Entry> bucket = cells.get(key);
					if (bucket == null) {
						bucket = new ArrayList<>();
						cells.put(key, bucket);
					}
					bucket.add(entry);
				}
			}
		}
		dirty = false;
		railOrderDirty = false;
	}

	private void rebuildSubscriptions() {
		for (int i = 0; i < subscribedEntries.size(); i++) {
			subscribedEntries.get(i).subscribers.clear();
		}
		subscribedEntries.clear();
		for (int i = 0; i < snapshots.size(); i++) {
			query(snapshots.get(i));
		}
	}

	private void query(ClientSnapshot snapshot) {
		// Each query gets a new stamp so a rail listed in several cells is considered once; on
		// wraparound all stamps are reset, because 0 is the value new entries hold.
		if (++queryStamp == 0) {
			for (final Entry entry : entries.values()) {
				entry.lastQueryStamp = 0;
			}
			queryStamp = 1;
		}
		// nextDown and nextUp widen the box slightly so rounding at a cell edge cannot drop a
		// cell; x 100 with radius 200 spans cells −1 to 1.
		final long minX = (long) Math.floor(Math.nextDown(snapshot.x - snapshot.radius) / CELL_SIZE);
		final long maxX = (long) Math.floor(Math.nextUp(snapshot.x + snapshot.radius) / CELL_SIZE);
		final long minZ = (long) Math.floor(Math.nextDown(snapshot.z - snapshot.radius) / CELL_SIZE);
		final long maxZ = (long) Math.floor(Math.nextUp(snapshot.z + snapshot.radius) / CELL_SIZE);
		// A non-finite or negative radius, or a range too wide to index, falls back to scanning
		// every entry.
		if (!Double.isFinite(snapshot.radius) || snapshot.radius < 0 || !boundedRange(minX, maxX, minZ, maxZ)) {
			for (final Entry entry : entries.values()) {
				consider(entry, snapshot);
			}
			return;
		}
		for (long x = minX; x <= maxX; x++) {
			for (long z = minZ; z <= maxZ; z++) {
				final List<Entry> bucket = cells.get(cellKey(x, z));
				if (bucket != null) {
					for (int i = 0; i < bucket.size(); i++) {
						consider(bucket.get(i), snapshot);
					}
				}
			}
		}
		for (int i = 0; i < overflow.size(); i++) {
			consider(overflow.get(i), snapshot);
		}
	}

	private void consider(Entry entry, ClientSnapshot snapshot) {
		if (entry.lastQueryStamp == queryStamp) {
			return;
		}
		entry.lastQueryStamp = queryStamp;
		if (entry.rail.closeTo(snapshot.position, snapshot.radius)) {
			if (entry.subscribers == null) {
				entry.subscribers = new ArrayList<>();
			}
			// An entry joins subscribedEntries the first time it gains a subscriber after a clear,
			// so rebuildSubscriptions empties exactly the lists in use.
			if (entry.subscribers.isEmpty()) {
				subscribedEntries.add(entry);
			}
			entry.subscribers.add(snapshot.client);
		}
	}

	private static boolean boundedRange(long minX, long maxX, long minZ, long maxZ) {
		// Both ranges must fit in int for cellKey, must not be inverted, and must cover at most
		// 256 cells together; 10 by 30 cells is 300 and fails.
		return minX >= Integer.MIN_VALUE && maxX <= Integer.MAX_VALUE && minZ >= Integer.MIN_VALUE && maxZ <= Integer.MAX_VALUE && maxX >= minX && maxZ >= minZ && maxX - minX < MAX_CELLS && maxZ - minZ < MAX_CELLS && (maxX - minX + 1) * (maxZ - minZ + 1) <= MAX_CELLS;
	}

	private static long cellKey(long x, long z) {
		// Packs x into the high 32 bits and z into the low 32, which keeps keys distinct only
		// while both fit in an int.
		return (x << 32) | (z & 0xFFFFFFFFL);
	}

	private static final class Entry {
		private final Rail rail;
		private List<Client> subscribers;
		private long lastQueryStamp;

		private Entry(Rail rail) {
			this.rail = rail;
		}
	}

	private static final class ClientSnapshot {
		private Client client;
		private Position position;
		/**
		 * Copies kept only to detect movement; distance tests use position.
		 */
		private long x;
		private long y;
		private long z;
		private double radius;
	}
}
