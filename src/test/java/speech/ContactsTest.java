/*
 * Tests the contact index that ContactManager builds from a stubbed phone-contacts provider:
 * lookup by name (exact, pinyin and prefix), lookup by number with separators and the +86 prefix
 * ignored, and how resyncs are scheduled on its scan thread. setUp grants READ_CONTACTS, installs
 * ContactsStubProvider under the contacts authority, clears the static singleton and inserts five
 * phone rows. Each test then drives the manager either through SpeechClient or through
 * syncedManager, which blocks until the first scan reports. Background scans are awaited by
 * joining the manager's HandlerThread, read by reflection, and tasks posted to the main looper run
 * only when the Robolectric main looper is idled.
 */
package speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.ContactsContract;

import com.torsazo.speech.OnlineRun;
import com.torsazo.speech.SpeechClient;
import com.torsazo.speech.offline.contact.ContactBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.provider.ContactsStubProvider;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS");
        Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
        // Clearing the singleton makes init build a new manager over this test's provider instead
        // of reusing one that holds an earlier test's contacts.
        ReflectionHelpers.setStaticField(ContactManager.class, "instance", null);
        // Contact 1 has two numbers, so it gives two entries under one name; the spaces, dash and
        // +86 are there for the number normalisation to handle.
        addContact(1, "张三", "138 0013-8000");
        addContact(1, "张三", "+8613600136000");
        addContact(2, "张伟", "13900139000");
        addContact(3, "Alice Wang", "+1 650-555-0100");
        // A contact whose name is the same as its number.
        addContact(4, "10086", "10086");
    }

    private void addContact(int id, String name, String number) {
        ContentValues values = new ContentValues();
        values.put("contact_id", id);
        // data2 is the phone TYPE column and 2 is Phone.TYPE_MOBILE; data1 holds the number.
        values.put("data2", 2);
        values.put("display_name", name);
        values.put("data1", number);
        // sort_key is set here from TextFormatter's pinyin of the name, not left to the provider.
        values.put("sort_key", TextFormatter.toPinyin(name));
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
    }

    @Test
    public void contactsThroughSpeechClient() throws Exception {
        SpeechClient client = SpeechClient.getInstance();
        // Before any client has enabled syncing there is no contact data, so the singleton client
        // throws the message checked below.
        try {
            client.getContactsByName("张三");
            fail("expected a RuntimeException before enableAutoSyncContacts");
        } catch (RuntimeException e) {
            assertEquals("No contacts info is synced, Should first call enableAutoSyncContacts()",
                    e.getMessage());
        }
        // From here on the client comes from OnlineRun.newClient; enableAutoSyncContacts starts
        // the load, which finishes asynchronously.
        client = OnlineRun.newClient(app);
        client.enableAutoSyncContacts();

        // The spaced +86 form must resolve to the stored +8613600136000; awaitName polls because
        // the load is asynchronous.
        awaitName(client, "+86 136 0013 6000", "张三");
        // "zhang san" with a space still matches both numbers of contact 1, giving two entries.
        assertEquals(2, client.getContactsByName("zhang san").size());
        assertEquals("Alice Wang", client.getContactsByName("Alice Wang").get(0).displayName);
        // An unknown number gives an empty string, not null.
        assertEquals("", client.getContactNameByNumber("15000150000"));

        addContact(5, "李四", "150-0015-0000");
        // Two seconds of virtual main-looper time are idled so that any delayed resync posted
        // there after the insert becomes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        awaitName(client, "15000150000", "李四");
        assertEquals(5, client.getContactsByName("lisi").get(0).contactId);
    }

    /**
     * Polls for up to 10 s of wall-clock time, idling the main looper each round so callbacks
     * posted to it run, and sleeping 10 ms so the scan thread can make progress; the assertion
     * fails once the deadline passes.
     */
    private void awaitName(SpeechClient client, String number, String name) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!name.equals(client.getContactNameByNumber(number))) {
            assertTrue("no contact named " + name + " for " + number, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Initialises the singleton, requests a sync with no delay and blocks until the listener
     * receives the loaded contacts, failing after 10 s; OfflineResultTest also uses it.
     */
    static ContactManager syncedManager(Application app) throws InterruptedException {
        ContactManager.init(app);
        final CountDownLatch loaded = new CountDownLatch(1);
        ContactManager.getInstance().requestSync(true, new ContactManager.ContactListener() {
            @Override
            public void onContactsLoaded(ArrayList<ContactBean> contacts) {
                loaded.countDown();
            }
        }, 0);
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        return ContactManager.getInstance();
    }

    /** Waits until the scan thread has run all it was asked to and stopped. */
    private static void awaitScans(ContactManager manager) throws InterruptedException {
        HandlerThread thread;
        // The field is read while holding the manager's monitor, so the read is ordered with code
        // that synchronizes on the manager.
        synchronized (manager) {
            thread = ReflectionHelpers.getField(manager, "handlerThread");
        }
        // A null field means there is nothing to wait for; join gives up after 10 s without
        // failing the test.
        if (thread != null) {
            thread.join(10000);
        }
    }

    /**
     * Sorted "name/number" strings make the assertions independent of result order.
     */
    private static TreeSet<String> names(List<ContactBean> contacts) {
        TreeSet<String> names = new TreeSet<String>();
        for (ContactBean contact : contacts) {
            names.add(contact.displayName + "/" + contact.phoneNum);
        }
        return names;
    }

    @Test
    public void nameMatchingByExactKeyPinyinAndLongPrefix() throws Exception {
        ContactManager manager = syncedManager(app);
        // A Chinese name and its pinyin share one key; each number is its own entry.
        assertEquals("[张三/+8613600136000, 张三/13800138000]", names(manager.searchContacts("张 三")).toString());
        assertEquals(names(manager.searchContacts("张三")), names(manager.searchContacts("zhangsan")));
        // The digits are the phone-keypad keys of the letters of zhangsan: z→9, h→4, a→2, n→6,
        // g→4, s→7, a→2, n→6.
        assertEquals("94264726", manager.searchContacts("zhangsan").get(0).formattedNumber);
        assertEquals("[Alice Wang/+16505550100]", names(manager.searchContacts("AliceWang")).toString());
        assertEquals("[10086/10086]", names(manager.searchContacts("10086")).toString());
        // Prefix fallback: letters need 4 characters, anything else 7.
        assertEquals("[张三/+8613600136000, 张三/13800138000, 张伟/13900139000]",
                names(manager.searchContacts("zhang")).toString());
        assertEquals("[Alice Wang/+16505550100]", names(manager.searchContacts("Alic")).toString());
        // "Ali" has only 3 letters, too short for a prefix match.
        assertEquals(0, manager.searchContacts("Ali").size());
        // A single Chinese character is not a letter, so it would need 7 characters.
        assertEquals(0, manager.searchContacts("张").size());
        // Four digits are under the 7 that a non-letter prefix needs, and no name is exactly
        // "1008".
        assertEquals(0, manager.searchContacts("1008").size());
        assertEquals(0, manager.searchContacts("王五").size());
        // A query made only of separators matches nothing.
        assertEquals(0, manager.searchContacts(" - ").size());
    }

    @Test
    public void numberMatchingIgnoresSeparatorsAndTheChinaPrefix() throws Exception {
        ContactManager manager = syncedManager(app);
        // Spaces and underscores are dropped and +86 is stripped, leaving 13800138000.
        assertEquals("张三", manager.findContactName("+86 138_0013_8000"));
        // The stored +8613600136000 is also found by the bare 11-digit form with dashes.
        assertEquals("张三", manager.findContactName("136-0013-6000"));
        assertEquals("Alice Wang", manager.findContactName("+16505550100"));
        // Only the China prefix is ignored: without its +1 the US number is not found.
        assertEquals("", manager.findContactName("6505550100"));
        // "+86" alone gives an empty string, while an empty query gives null.
        assertEquals("", manager.findContactName("+86"));
        assertNull(manager.findContactName(""));
    }

    @Test
    public void aSyncThatFindsTheSameNamesKeepsTheContacts() throws Exception {
        ContactManager manager = syncedManager(app);
        awaitScans(manager);
        // As after a change to a number only: the names are the same as at the last scan.
        manager.requestSyncWithDelay(false, 0);
        awaitScans(manager);
        assertNotNull(manager.readyContacts());
        assertNotNull(manager.displayNames());
    }

    @Test
    public void aSyncAskedForDuringAScanRunsAfterIt() throws Exception {
        ContactManager.init(app);
        ContactManager manager = ContactManager.getInstance();
        final CountDownLatch scanned = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // The listener signals scanned and then blocks the scan thread on release, so the next
        // steps run while a scan is still in progress.
        manager.requestSync(true, new ContactManager.ContactListener() {
            @Override
            public void onContactsLoaded(ArrayList<ContactBean> contacts) {
                scanned.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }, 0);
        assertTrue(scanned.await(10, TimeUnit.SECONDS));
        // The thread is captured during the scan so that this exact thread can be joined later.
        HandlerThread thread = ReflectionHelpers.getField(manager, "handlerThread");
        addContact(5, "李四", "15000150000");
        // The new contact and a resync due in 500 ms are both requested while the first scan is
        // blocked.
        manager.requestSyncWithDelay(false, 500);
        release.countDown();
        // The scan ends before the new sync is due.
        thread.join(1000);
        // Idling one second of virtual main-looper time makes the 500 ms request due, so it runs
        // only after the first scan has ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitScans(manager);
        // 李四 can only be found if the resync requested during the scan was not lost.
        assertEquals("李四", manager.findContactName("15000150000"));
    }
}
