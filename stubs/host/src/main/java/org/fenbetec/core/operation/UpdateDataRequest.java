/*
 * Stand-in for the railway core's data update request: update puts each edited rail into the data
 * in place of the rail between the same positions, syncs, and answers with the rails it put.
 */
package org.fenbetec.core.operation;

import org.fenbetec.core.data.Data;
import org.fenbetec.core.data.Rail;
import org.fenbetec.core.generated.operation.UpdateDataRequestSchema;

public final class UpdateDataRequest extends UpdateDataRequestSchema {

	private final Data data;

	public UpdateDataRequest(Data data) {
		this.data = data;
	}

	public UpdateDataRequest addRail(Rail rail) {
		rails.add(rail);
		return this;
	}

	public UpdateDataResponse update() {
		final UpdateDataResponse updateDataResponse = new UpdateDataResponse();
		for (final Rail rail : rails) {
			if (rail.isValid()) {
				final Rail oldRail = data.railIdMap.get(rail.getHexId());
				if (oldRail != null) {
					data.rails.remove(oldRail);
				}
				data.rails.add(rail);
				updateDataResponse.getRails().add(rail);
			}
		}
		data.sync();
		return updateDataResponse;
	}
}
