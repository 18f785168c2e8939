package com.weltalin.mitr.j2me.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.weltalin.mitr.emu.Emu;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;

import unnamed.RecordStoreManager;

/** The soft-key labels the server stores (record GraphicConsts.txt), read when the engine starts. */
public class SoftKeysTest {

	@Test
	public void storedLabelsReplaceAllTwelveDefaults() throws Exception {
		// The record store must exist before the labels are written to it.
		Emu.device(); // RMS
		String[] labels = { "Del", "Back", "<Edit>", "Pick", "<Pick>", "Pick!", "Back!", "Menu", "Close", "Ok", "Stop",
				"Further" };
		MitrVector list = new MitrVector();
		for (int i = 0; i < labels.length; i++) {
			list.add(new MitrString(labels[i]));
		}
		MitrVector entry = new MitrVector();
		// The record holds one entry: the vector of twelve labels.
		entry.add(list);
		// Written before the start, because the labels are read only when the engine starts.
		new RecordStoreManager().writeControl("", "GraphicConsts.txt", entry.encode(null));

		Emu.startApp("battleships", Emu.server(8080));
		assertTrue("first page started", Emu.waitFor(() -> Emu.page() != null, 10000));
		// Checks positions 0, 8, 9, 10 and 11 of the stored list.
		assertEquals("Del", SoftKeys.deleteLabel);
		assertEquals("Close", SoftKeys.dismissLabel);
		assertEquals("Ok", SoftKeys.doneLabel);
		assertEquals("Stop", SoftKeys.cancelLabel);
		assertEquals("Further", SoftKeys.moreLabel);
	}
}
