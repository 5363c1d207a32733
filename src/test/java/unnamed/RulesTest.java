/*
 * Checks two rules in one running MIDlet: the resource cache keeps shared entries and evicts by
 * type, and a progress record of another format is replaced with a fresh one on the next start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules the jobs rest on, in one running MIDlet.
 */
public class RulesTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void theCacheKeepsSharedTexturesAndEvictsByTypeOverItsLimit() throws Exception {
        ResourceCache cache = Phone.screen.getResources();
        EmptyObject3D shared = cache.getGroup(40);
        EmptyObject3D track = cache.getGroup(46);
        // A second request for the same id returns the cached object while it has not been
        // evicted.
        assertSame(track, cache.getGroup(46));
        // Track textures (type 3) are limited to one: the next one evicts the first.
        cache.getGroup(47);
        assertNotSame(track, cache.getGroup(46));
        // Releasing everything spares the kept entries only.
        EmptyObject3D other = cache.getGroup(46);
        // release(0) drops every entry that is not kept, so group 40 survives while group 46 is
        // loaded anew.
        cache.release(0);
        assertSame(shared, cache.getGroup(40));
        assertNotSame(other, cache.getGroup(46));
    }

    @Test
    public void progressOfAnotherFormatIsResetAndRewritten() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Format 15 instead of 16, followed by fields the start must discard.
        out.writeInt(15);
        out.writeBoolean(true);
        out.writeBoolean(true);
        out.writeByte(0);
        out.writeInt(123);
        RecordStore store = RecordStore.openRecordStore("nfsmw2dat", true);
        // Record 1 is written whether the store is new or already holds progress from earlier
        // tests.
        if (store.getNumRecords() == 0) {
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
        } else {
            store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        }
        store.closeRecordStore();

        GameScreen screen = Phone.start();
        // The restart resets to the start money and rewrites the record with format 16.
        assertEquals(screen.getCarPrice(0) + 2000, GameScreen.getMoney());
        store = RecordStore.openRecordStore("nfsmw2dat", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(16, in.readInt());
    }
}
