package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.weltalin.mitr.emu.Emu;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;

public class RecordStoreManagerTest {

	/**
	 * One page's records in both buckets (CONTROL: headers and a chunked entry; DATA: its icon),
	 * written through the write-behind cache, committed, and read back by a fresh store as after
	 * a restart: each bucket must keep its own index.
	 */
	@Test
	public void bothBucketsSurviveARestart() throws Exception {
		Emu.device(); // RMS
		RecordStoreBase.minBytes = 100; // records over 100 bytes are chunked
		byte[] headers = new MitrString("version=3").encode(null);
		byte[] extra = new byte[250];
		for (int i = 0; i < extra.length; i++) {
			extra[i] = (byte) (i * 7);
		}
		byte[] icon = { 'P', 'N', 'G', 1, 2, 3 };

		Storage store = new DataCache(new RecordStoreManager());
		store.writeRecord("welcome", "headers", headers);
		store.writeRecord("welcome", "extra_data", extra);
		store.writeRange("welcome", "icon", icon, 0, icon.length);
		store.close();

		RecordStoreManager restarted = new RecordStoreManager();
		assertArrayEquals(headers, restarted.readRecord("welcome", "headers"));
		assertArrayEquals(extra, restarted.readRecord("welcome", "extra_data"));
		assertArrayEquals(icon, restarted.readRecord("welcome", "icon"));
		// the inventory reads the chunked entry's index too
		assertEquals(2, restarted.getReader().size());
	}
}
