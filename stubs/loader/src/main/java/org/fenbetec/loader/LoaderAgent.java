/*
 * Stand-in for the game's mod loader: a Java agent that boots Mixin and MixinExtras outside any
 * game, reads each mod descriptor (fabric.mod.json) on the class path for its mixin configs, and
 * applies them to the application's classes as they load. A mixin that fails halts the JVM with
 * Mixin's own message, as the game would fail to start.
 */
package org.fenbetec.loader;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Enumeration;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class LoaderAgent {

	public static final String DESCRIPTOR = "fabric.mod.json";

	private LoaderAgent() {
	}

	public static void premain(String arguments, Instrumentation instrumentation) throws Exception {
		MixinBootstrap.init();
		MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
		final Enumeration<URL> descriptors = ClassLoader.getSystemClassLoader().getResources(DESCRIPTOR);
		while (descriptors.hasMoreElements()) {
			try (Reader reader = new InputStreamReader(descriptors.nextElement().openStream(), StandardCharsets.UTF_8)) {
				final JsonObject descriptor = JsonParser.parseReader(reader).getAsJsonObject();
				if (descriptor.has("mixins")) {
					for (final JsonElement config : descriptor.getAsJsonArray("mixins")) {
						Mixins.addConfiguration(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
					}
				}
			}
		}
		LoaderService.phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
		final IMixinTransformer transformer = (IMixinTransformer) LoaderService.transformerFactory.createTransformer();
		MixinExtrasBootstrap.init();
		instrumentation.addTransformer(new ClassFileTransformer() {
			@Override
			public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
				if (loader != ClassLoader.getSystemClassLoader() || className == null) {
					return null;
				}
				final String name = className.replace('/', '.');
				try {
					LoaderService.LOADED.add(name);
					return transformer.transformClassBytes(name, name, bytes);
				} catch (Throwable throwable) {
					// The JVM would swallow the error and load the class untransformed.
					final PrintStream err = new PrintStream(new FileOutputStream(FileDescriptor.err), true);
					err.println("Mixin failed on " + name + ": " + throwable);
					throwable.printStackTrace(err);
					Runtime.getRuntime().halt(1);
					return null;
				}
			}
		});
	}
}
