/*
 * Stand-in for the railway core's answer to a data update: the rails and sidings to send.
 */
package org.fenbetec.core.operation;

import org.fenbetec.core.data.Rail;
import org.fenbetec.core.data.Siding;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;

public final class UpdateDataResponse {

	private final ObjectArrayList<Rail> rails = new ObjectArrayList<>();
	private final ObjectArrayList<Siding> sidings = new ObjectArrayList<>();

	public ObjectArrayList<Rail> getRails() {
		return rails;
	}

	public ObjectArrayList<Siding> getSidings() {
		return sidings;
	}
}
