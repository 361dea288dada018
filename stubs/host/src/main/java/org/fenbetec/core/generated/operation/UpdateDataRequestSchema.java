/*
 * Stand-in for the railway core's generated schema of a data update request: the edited rails.
 */
package org.fenbetec.core.generated.operation;

import org.fenbetec.core.data.Rail;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;

public abstract class UpdateDataRequestSchema {

	protected final ObjectArrayList<Rail> rails = new ObjectArrayList<>();
}
