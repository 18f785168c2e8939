package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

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
		store.writeControl("welcome", "headers", headers);
		store.writeControl("welcome", "extra_data", extra);
		store.writeData("welcome", "icon", icon, 0, icon.length);
		store.close();

		RecordStoreManager restarted = new RecordStoreManager();
		assertArrayEquals(headers, restarted.readRecord("welcome", "headers"));
		assertArrayEquals(extra, restarted.readRecord("welcome", "extra_data"));
		assertArrayEquals(icon, restarted.readRecord("welcome", "icon"));
		// the inventory reads the chunked entry's index too
		assertEquals(2, restarted.getSnapshot().size());
	}

	/** A group's records go but its "master" and its archived (DATA) records, also when behind the cache. */
	@Test
	public void deletingAGroupsRecordsKeepsMasterAndArchive() throws Exception {
		Emu.device();
		byte[] master = { 1 };
		byte[] icon = { 'P', 'N', 'G' };
		RecordStoreManager store = new RecordStoreManager();
		store.writeControl("cleared", "master", master);
		store.writeControl("cleared", "headers", new byte[] { 2 });
		store.deleteRecord("cleared");
		assertNull(store.readRecord("cleared", "headers"));
		assertArrayEquals(master, store.readRecord("cleared", "master"));

		store.writeControl("cleared", "headers", new byte[] { 2 });
		store.writeData("cleared", "icon", icon, 0, icon.length);
		DataCache cache = new DataCache(store);
		cache.writeData("cleared", "logo", icon, 0, icon.length); // a pending data write
		cache.deleteRecord("cleared");
		cache.close();
		assertNull(store.readRecord("cleared", "headers"));
		assertArrayEquals(icon, store.readRecord("cleared", "icon"));
		assertArrayEquals(icon, store.readRecord("cleared", "logo"));
	}

	/** A record removed through the cache is gone from both buffers and from the store behind. */
	@Test
	public void removedRecordLeavesNoCopyBehind() throws Exception {
		Emu.device();
		RecordStoreManager store = new RecordStoreManager();
		store.writeControl("removed", "headers", new byte[] { 1 });
		DataCache cache = new DataCache(store);
		cache.setLimit(60000); // the writes stay in the cache's buffers
		cache.writeControl("removed", "headers", new byte[] { 2 });
		cache.writeData("removed", "headers", new byte[] { 3 }, 0, 1);
		cache.removeRecord("removed", "headers"); // Storage: removes one record
		assertNull(cache.readRecord("removed", "headers"));
	}

	/** Rewriting records whose store went away (purged): the chunked one is stored anew, the small one reports it. */
	@Test
	public void rewritingRecordsWhoseStoreIsGone() throws Exception {
		Emu.device();
		RecordStoreBase.minBytes = 100; // records over 100 bytes are chunked
		byte[] extra = new byte[250];
		for (int i = 0; i < extra.length; i++) {
			extra[i] = (byte) i;
		}
		RecordStoreManager store = new RecordStoreManager();
		store.writeControl("purged", "extra_data", new byte[250]);
		store.writeControl("purged", "headers", new byte[] { 1 });
		store.writeControl("purged", "version", new byte[] { 1 });
		RecordStore.deleteRecordStore("purged_CONTROL__0");
		assertEquals(0, store.writeControl("purged", "extra_data", extra));
		assertArrayEquals(extra, store.readRecord("purged", "extra_data"));
		assertEquals(0, store.writeControl("purged", "headers", extra)); // small before, chunked now
		assertArrayEquals(extra, store.readRecord("purged", "headers"));
		RecordStore.deleteRecordStore("purged_CONTROL__0");
		assertTrue("failed update reported", store.writeControl("purged", "version", new byte[] { 2 }) != 0);
	}
}
