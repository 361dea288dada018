/*
 * The example: plays the host for one short session with the mod loaded by the loader stand-in,
 * runs each of the mod's features once and prints one line for each.
 */
package org.fenbetec.example;

import com.dratetor.retraining.mixin.AbstractVillagerEntityAccessor;
import com.dratetor.retraining.mixin.MerchantContainerAccessor;

import net.minecraft.entity.merchant.villager.AbstractVillagerEntity;
import net.minecraft.inventory.container.MerchantContainer;
import net.minecraft.item.MerchantOffers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fenbetec.core.data.EasedRailPathExample;
import org.fenbetec.core.data.HbfDispatcherExample;
import org.fenbetec.core.data.PathData;
import org.fenbetec.core.data.Position;
import org.fenbetec.core.data.Siding;
import org.fenbetec.core.data.Vehicle;
import org.fenbetec.core.data.VehicleCar;
import org.fenbetec.core.data.VehicleExtraData;
import org.fenbetec.core.serializer.JsonReader;
import org.fenbetec.core.tool.Utilities;
import org.fenbetec.core.tool.WienHybridDriving;
import org.fenbetec.libraries.com.google.gson.JsonParser;
import org.fenbetec.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.fenbetec.mod.data.VehicleTrackSoundIndexExample;
import org.fenbetec.mod.render.RenderBatchListPool;
import org.fenbetec.mod.resource.RailResource;

/**
 * Runs each feature step once in a fixed order, printing each result: the villager accessors,
 * railway, eased path, batch list pool, track sound, rail resource from JSON, dispatcher, hybrid
 * departure check and finally the client scene; a first argument, if given, replaces the default
 * trade offer.
 */
public final class Example {

	private Example() {
	}

	public static void main(String[] arguments) {
		final AbstractVillagerEntity villager = new AbstractVillagerEntity();
		final MerchantOffers offers = new MerchantOffers();
		offers.add(arguments.length > 0 ? arguments[0] : "12 wheat for 1 emerald");
		((AbstractVillagerEntityAccessor) villager).setOffers(offers);
		System.out.println("villager offers replaced: " + villager.getOffers());
		final MerchantContainer container = new MerchantContainer(villager);
		System.out.println("trader of the open container is the villager: " + (((MerchantContainerAccessor) container).getTrader() == villager));
		RailwayExample.run();
		System.out.println(EasedRailPathExample.run());
		final Map<String, List<Object>> batches = new HashMap<>();
		batches.computeIfAbsent("opaque", RenderBatchListPool.factory()).add("draw");
		final List<Object> list = batches.get("opaque");
		RenderBatchListPool.clear(batches);
		System.out.println("the next frame's batch list is last frame's, emptied: " + (batches.computeIfAbsent("opaque", RenderBatchListPool.factory()) == list && list.isEmpty()));
		System.out.println(VehicleTrackSoundIndexExample.run());
		final RailResource resource = new RailResource(new JsonReader(JsonParser.parseString("{\"id\":\"ballast\",\"runSoundIndex\":3}").getAsJsonObject()), id -> "");
		System.out.println("rail resource read from JSON: " + Utilities.getJsonObjectFromData(resource));
		System.out.println(HbfDispatcherExample.run());
		final Siding hybrid = new Siding(1, new Position(0, 0, 0), new Position(20, 0, 0), 20, "depot", new VehicleCar("jsc_type_v_cab_a", 10, 3, 0, 0));
		final PathData pathData = new PathData(null, 0, new Position(0, 0, 0), new Position(20, 0, 0), 0, 20);
		final VehicleExtraData extraData = VehicleExtraData.create(0, 1, 20, new ObjectArrayList<>(hybrid.getVehicleCars()), ObjectArrayList.of(pathData), new ObjectArrayList<>(), new ObjectArrayList<>(), pathData, false, 0, 0, false, 0, 0);
		System.out.println("departure validation skipped for a jsc_type_v_ train without a departure: " + WienHybridDriving.skipDepartureValidation(hybrid, new Vehicle(extraData, 1, 0, -1)) + ", with departure 0: " + WienHybridDriving.skipDepartureValidation(hybrid, new Vehicle(extraData, 2, 0, 0)));
		ClientExample.run();
	}
}
