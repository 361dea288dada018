/*
 * Stand-in for the railway core's depot: its sidings (those naming it), the main route its
 * vehicles run, and its departure times, written round the sidings in turn.
 */
package org.fenbetec.core.data;

import org.fenbetec.core.simulation.Simulator;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.longs.LongArrayList;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArraySet;

public class Depot {

	public final ObjectArraySet<Siding> savedRails = new ObjectArraySet<>();
	private final long id;
	private final String name;
	private final ObjectArrayList<PathData> path = new ObjectArrayList<>();
	private final LongArrayList departures = new LongArrayList();
	private final boolean repeatInfinitely;

	public Depot(long id, String name, boolean repeatInfinitely) {
		this.id = id;
		this.name = name;
		this.repeatInfinitely = repeatInfinitely;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ObjectArrayList<PathData> getPath() {
		return path;
	}

	public LongArrayList getDepartures() {
		return departures;
	}

	public boolean getRepeatInfinitely() {
		return repeatInfinitely;
	}

	public void generatePlatformDirectionsAndWriteDeparturesToSidings() {
		final ObjectArrayList<Siding> sidings = new ObjectArrayList<>(savedRails);
		sidings.forEach(siding -> siding.getDepartures().clear());
		for (int i = 0; i < departures.size() && !sidings.isEmpty(); i++) {
			sidings.get(i % sidings.size()).getDepartures().add(departures.getLong(i));
		}
	}

	/**
	 * Routes each siding of the depot over its main route and writes the departures.
	 */
	public void generate(Data data) {
		savedRails.forEach(siding -> siding.generateRoute(data, path));
		generatePlatformDirectionsAndWriteDeparturesToSidings();
	}

	public static void generateDepots(Simulator simulator, ObjectArrayList<Depot> depots) {
		depots.forEach(depot -> depot.generate(simulator));
	}
}
