/*
 * Sends request packets to the sender queue, reacts to their completion and hands response packets
 * to the named mobilet.
 */
package com.weltalin.mitr.j2me.core;

import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;
import com.weltalin.mitr.j2me.container.Container;

public final class EventDispatcher {
	public AppEngine engine = null;

	public EventDispatcher(AppEngine a_engine) {
		engine = a_engine;
	}

	/**
	 * Sends a request packet to the server.
	 */
	public final void dispatchFull(Packet packet, boolean a_dispatch, Container a_link, boolean a_allowPortal, boolean showProgress, boolean a_method) {
		if (a_dispatch) {
		packet.enabled = false;
		engine.pageLoader.showRequest(packet, a_link, a_allowPortal, showProgress);
		}

		try {
			// Kind 11 takes the version of the packet's child, other kinds that of the packet
			// name; a non-numeric version leaves flags unchanged.
			packet.flags = Integer.parseInt(engine.pageLoader.getVersion(packet.kind == 11 ? packet.child.toString() : packet.name));
		} catch (NumberFormatException n) {
		}

	packet.count = 1;
	engine.runtime.sender.enqueue(packet);
	}

	public final void dispatch(Packet packet, boolean a_dispatch, Container a_link, boolean a_allowPortal, boolean showProgress) {
		dispatchFull(packet, a_dispatch, a_link, a_allowPortal, showProgress, false);
	}

	/**
	 * A matching monitor ID flushes the log and ends handling. Otherwise, dispatched or not, any
	 * packet not named "monitor" goes to handleBack. For dispatched packets with non-negative
	 * type, a paused logger is reset first.
	 */
	public final void handleEvent(Packet a_packet, boolean a_dispatched) {
		int packetId = a_packet.id;
		if (a_dispatched) {
		if (a_packet.type >= 0) {
		if (engine.logger.stats.paused) {
		engine.logger.resetLog();
		}
		}
		if (engine.logger.monitorId != -1 && packetId == engine.logger.monitorId) {
		engine.logger.flushToLog();
		return;
		}
		if (a_packet.name.compareTo("monitor") != 0) {
		engine.pageLoader.handleBack(packetId, a_dispatched);
		}
		} else if (a_packet.name.compareTo("monitor") != 0) {
		engine.pageLoader.handleBack(packetId, a_dispatched);
		}
	}

	public final void route(Packet packet) {
		Mobilet mobilet = null;
		if ((mobilet = engine.pageLoader.getMobiletByName(packet.name)) == null) {
			return;
		}
		// The payload is decoded once from the first length bytes of extra, with the mobilet as
		// context; packets for unknown mobilets are dropped.
		if (packet.payload == null && packet.extra != null) {
			packet.payload = MitrObject.decodeRange(packet.extra, 0, packet.length, mobilet);
		}
		try {
			mobilet.onConnectionError(packet);
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}
}
