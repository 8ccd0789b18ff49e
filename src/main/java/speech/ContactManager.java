/*
 * Keeps an in-memory index of the device's phone contacts, keyed by a normalized form of each
 * display name, and answers name and number lookups from it. A sync request posts a message to a
 * worker HandlerThread. The handler scans the contacts provider and rebuilds the index and the
 * name set under the instance monitor. It then hands the contacts to a one-shot listener or pushes
 * the names to SpeechClient. getInstance returns null until init has run, and lookups find nothing
 * until a scan has filled the index.
 */
package speech;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.common.base.CharMatcher;
import com.google.common.base.Function;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.torsazo.speech.SpeechClient;
import com.torsazo.speech.offline.contact.ContactBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

public class ContactManager {

    /**
     * Display names from the last scan that returned rows; a hash of this set decides whether a
     * rescan changed anything. Each such scan clears and refills it under the instance monitor,
     * but readers outside that monitor are not held off.
     */
    public Set<String> names = new HashSet();

    /**
     * Receives the contacts once, after a scan that found a non-empty and changed set of names.
     */
    public interface ContactListener {
        void onContactsLoaded(ArrayList<ContactBean> contacts);
    }

    private static ContactManager instance = null;
    private static final Pattern letterPattern;
    private static final Pattern digitPattern;
    private static final Pattern separatorPattern;
    private ContactListener listener;
    /**
     * Maps a normalized name key to every contact row with that key; rows share a key when a
     * contact has several numbers or when names normalize alike. Within a key, values keep
     * insertion order.
     */
    private ListMultimap<String, ContactBean> contactsByKey = ArrayListMultimap.create();
    private Context context;
    /**
     * Set once a scan has filled the index; readyContacts and displayNames return null while it is
     * false.
     */
    private volatile boolean ready = false;
    /**
     * Hash of the names from the last non-empty scan, compared with the next scan's hash to detect
     * that nothing changed.
     */
    private String contactsHash = "";
    /**
     * requestSync creates the worker thread and handler when first needed; the thread is quit when
     * no sync message is pending and is recreated by the next request.
     */
    private HandlerThread handlerThread = null;
    private Handler handler = null;
    /**
     * Counts the one-second retries made after an immediate sync found no rows; each requestSync
     * resets it.
     */
    private int retryCount = 0;
    private HashMap<String, Integer> phoneTypes = new HashMap();

    private ContactManager(Context context) {
        this.context = context;
    }

    /**
     * Only the first call creates the singleton; later calls keep the first Context.
     */
    public static synchronized void init(Context context) {
        if(instance == null) {
            instance = new ContactManager(context);
        }
    }

    public static synchronized ContactManager getInstance() {
        return instance;
    }

    /**
     * Maps spoken phone-type words to the provider's type codes; each scan calls this again and
     * overwrites the same four keys.
     */
    private void populatePhoneTypes() {
        this.phoneTypes.put("home", Integer.valueOf(1));
        this.phoneTypes.put("mobile", Integer.valueOf(2));
        this.phoneTypes.put("cell phone", Integer.valueOf(2));
        this.phoneTypes.put("work", Integer.valueOf(3));
    }

    /**
     * Without READ_CONTACTS permission this does nothing, so the listener is then never called.
     * Message 1 is an immediate sync that retries on an empty result, and message 2 is a deferred
     * sync that does not. Pending message 2s are removed before posting, so repeated deferred
     * requests collapse: three contact changes 500 ms apart each post a 2000 ms message, and only
     * the last one runs. A new listener replaces an earlier one that has not been called yet.
     */
    public void requestSync(boolean immediately, ContactListener listener, int delayInMs) {
        if(ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            synchronized(this) {
                this.listener = listener;
                if(this.handlerThread == null) {
                    this.handlerThread = new HandlerThread("[SpeechSDK]ContactMgr");
                    this.handlerThread.start();
                    this.handler = new Handler(this.handlerThread.getLooper(), this.handlerCallback);
                }

                this.retryCount = 0;
                int msg_what = immediately?1:2;
                this.handler.removeMessages(2);
                this.handler.sendEmptyMessageDelayed(msg_what, delayInMs);
            }

        }
    }

    public void requestSyncWithDelay(boolean immediately, int delayInMs) {
        this.requestSync(immediately, null, delayInMs);
    }

    /**
     * Syncs at once, then watches the contacts URI. The observer's change callbacks run on the
     * main looper and ask for a deferred sync 2 seconds later, which requestSync merges with other
     * pending deferred requests.
     */
    public void startAutoSync() {
        this.requestSyncWithDelay(true, 0);
        this.registerObserver(new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                Logger.info("[SpeechSDK]ContactMgr", "Auto Sync on contacts changed");
                ContactManager.this.requestSyncWithDelay(false, 2000);
            }
        });
    }

    /**
     * Returns the row count, 0 when the cursor is null or empty, or -1 when the set of names is
     * unchanged since the last scan, so callers treat 0 as empty and -1 as "nothing new". An empty
     * result keeps the previous cache.
     */
    private int scanContacts() {
        this.populatePhoneTypes();
        long start = System.currentTimeMillis();
        Cursor contactsCursor = null;
        int count = 0;

        try {
            // Sorting by sort_key sets the order in which contacts are added to the cache.
            contactsCursor = this.context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{"contact_id", "data2", "display_name", "data1", "sort_key"}, null, null, "sort_key COLLATE LOCALIZED asc");
            // A null cursor counts as zero rows, so it takes the same path as an empty table.
            count = contactsCursor == null?0:contactsCursor.getCount();
            // Only a non-empty result clears and rebuilds the index; otherwise the previous
            // contacts stay in place.
            if(contactsCursor != null && count > 0) {
                synchronized(this) {
                    this.contactsByKey.clear();
                    this.names.clear();

                    while(contactsCursor.moveToNext()) {
                        int contactId = contactsCursor.getInt(contactsCursor.getColumnIndex("contact_id"));
                        int phoneType = contactsCursor.getInt(contactsCursor.getColumnIndex("data2"));
                        String name = contactsCursor.getString(contactsCursor.getColumnIndex("display_name"));
                        String number = contactsCursor.getString(contactsCursor.getColumnIndex("data1"));
                        // Rows whose name normalizes to null, such as blank or punctuation-only
                        // names, are skipped and are not added to names.
                        String key = this.normalizeKey(name);
                        if(key != null) {
                            ContactBean contact = new ContactBean();
                            contact.displayName = name;
                            if(number != null) {
                                // Only spaces, hyphens and underscores are removed, so "138-0000
                                // 0000" is stored as "13800000000" and can match numbers given in
                                // either form.
                                contact.phoneNum = this.stripSeparators(number);
                            }

                            contact.phoneType = phoneType;
                            contact.contactId = contactId;
                            // formattedNumber and pinyin are both derived from the name, not from
                            // the number.
                            contact.formattedNumber = TextFormatter.toFormattedNumber(name);
                            contact.pinyin = TextFormatter.toPinyin(name);
                            this.contactsByKey.put(key, contact);
                            this.names.add(name);
                        }
                    }

                    this.ready = true;
                    String oldHash = this.contactsHash;
                    // The hash covers only the set of names. Changing a number, adding a second
                    // number to a known name or reordering rows leaves it the same, so the scan
                    // reports -1 even though the index was rebuilt.
                    this.contactsHash = SetHashUtils.md5OfSortedSet(this.names);
                    Logger.info("[SpeechSDK]ContactMgr", "Scanned " + count + " contacts using " + (System.currentTimeMillis() - start) + "ms oldHash=" + oldHash + " newHash=" + this.contactsHash);
                    if(oldHash.equals(this.contactsHash)) {
                        count = -1;
                    }
                }
            }

            return count;
        } finally {
            // The cursor is closed on every path, including when reading a row throws.
            if(contactsCursor != null) {
                contactsCursor.close();
            }

        }
    }

    /**
     * notifyForDescendants is true, so changes under any contact URI reach the observer.
     */
    public void registerObserver(ContentObserver observer) {
        this.context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
    }

    /**
     * Builds a new flattened list on each call, grouped by key, with the keys in no set order.
     * Returns null until the first non-empty scan.
     */
    public ArrayList<ContactBean> readyContacts() {
        synchronized(this) {
            return this.ready?Lists.newArrayList(this.contactsByKey.values()):null;
        }
    }

    /**
     * Uses the same order and null rule as readyContacts; a name appears once per phone row, so a
     * contact with two numbers is listed twice.
     */
    public ArrayList<String> displayNames() {
        synchronized(this) {
            if(this.ready) {
                ArrayList names = Lists.newArrayList();
                names.addAll(Collections2.transform(this.contactsByKey.values(), new Function<ContactBean, String>() {
                    @Override
                    public String apply(ContactBean from) {
                        return from.displayName;
                    }
                }));
                return names;
            } else {
                return null;
            }
        }
    }

    /**
     * Compares numbers with a leading "+86" ignored on either side.
     */
    public String findContactName(String number) {
        return this.findContactNameInRegion(number, "+86");
    }

    /**
     * Returns null for a null or empty number, "" when no stored number matches, and otherwise the
     * display name of the first matching row in index iteration order. Rows without a number are
     * skipped. Each call walks the whole index, so the cost grows with the number of rows.
     */
    public String findContactNameInRegion(String number, String region) {
        if(!TextUtils.isEmpty(number)) {
            number = this.stripSeparators(number);
            synchronized(this) {
                Iterator<ContactBean> iterator = this.contactsByKey.values().iterator();

                ContactBean contact;
                do {
                    if(!iterator.hasNext()) {
                        return "";
                    }

                    contact = iterator.next();
                } while(TextUtils.isEmpty(contact.phoneNum) || !this.phoneNumbersMatch(contact.phoneNum, number, region));

                return contact.displayName;
            }
        } else {
            return null;
        }
    }

    /**
     * The prefix is removed only when the number is longer than it, so "+8612345" and "12345"
     * match, while a bare "+86" stays whole. An empty code means plain string equality.
     */
    private boolean phoneNumbersMatch(String a, String b, String countryCode) {
        int countryCodeLength;
        if(!TextUtils.isEmpty(countryCode)) {
            countryCodeLength = countryCode.length();
            if(a.length() > countryCodeLength && a.startsWith(countryCode)) {
                a = a.substring(countryCodeLength);
            }

            if(b.length() > countryCodeLength && b.startsWith(countryCode)) {
                b = b.substring(countryCodeLength);
            }
        }

        return a.equals(b);
    }

    /**
     * An exact key lookup runs first. Only when it finds nothing does a prefix search over all
     * keys run, and only when the key has at least 4 characters for a letters-only query
     * (whitespace removed), or 7 otherwise. For "zhang" with no exact entry, the minimum is 4 and
     * 5 >= 4, so keys such as "zhangsan" match. A null key yields an empty list.
     */
    public ArrayList<ContactBean> searchContacts(String query) {
        ArrayList result = new ArrayList();
        synchronized(this) {
            String key = this.normalizeKey(query);
            if(key != null) {
                result.addAll(this.contactsByKey.get(key));
                if(result.size() == 0) {
                    int minLength = CharMatcher.whitespace().replaceFrom(query, "").matches(letterPattern.pattern())?4:7;
                    if(key.length() >= minLength) {
                        long start = System.currentTimeMillis();
                        Iterator<String> keys = this.contactsByKey.keySet().iterator();

                        while(keys.hasNext()) {
                            String match = keys.next();
                            // This is a prefix test; the length check keeps substring from
                            // throwing on shorter keys.
                            if(match.length() >= key.length() && match.substring(0, key.length()).equals(key)) {
                                result.addAll(this.contactsByKey.get(match));
                            }
                        }

                        Logger.info("[SpeechSDK]ContactMgr", "fuzzy match cost " + (System.currentTimeMillis() - start) + " ms");
                    }
                }
            }

            return result;
        }
    }

    // Digit-only names keep their digits. Otherwise the digits are dropped, and the rest is kept
    // when it is all letters and else becomes pinyin.
    private String normalizeKey(String text) {
        // Null, whitespace-only and separator-only text yield null, as does text whose conversion
        // gives an empty string. When letters are mixed with other non-digit characters, the
        // letters are removed before conversion, so the key comes only from the remaining
        // characters. For "Tom 123", whitespace and digits are removed, "Tom" is all letters, and
        // the key is "Tom" with its case kept, so a query of "tom" would not match it.
        String key = null;
        if(text != null) {
            String compact = CharMatcher.whitespace().replaceFrom(text, "");
            if(compact.length() != 0) {
                String cleaned = separatorPattern.matcher(compact).replaceAll("");
                if(cleaned.length() != 0) {
                    String withoutDigits = digitPattern.matcher(cleaned).replaceAll("");
                    if(withoutDigits.length() == 0) {
                        key = cleaned;
                    } else {
                        String withoutLetters = letterPattern.matcher(withoutDigits).replaceAll("");
                        if(withoutLetters.length() == 0) {
                            key = withoutDigits;
                        } else {
                            String pinyin = TextFormatter.toPinyin(withoutLetters);
                            if(pinyin.length() != 0) {
                                key = pinyin;
                            }
                        }
                    }
                }
            }
        }

        return key;
    }

    private String stripSeparators(String number) {
        return number.replaceAll(" ", "").replaceAll("-", "").replaceAll("_", "");
    }

    /**
     * Runs each sync message on the worker thread, one at a time. A changed, non-empty scan is
     * delivered once: to the pending listener, which is then cleared, or else to SpeechClient as
     * an array of names. An unchanged scan (-1) delivers nothing and leaves the listener waiting.
     * An empty immediate scan is retried every second up to 7 times, replacing other pending
     * messages. After that, or after an empty deferred scan, the index is marked not ready.
     */
    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int count = ContactManager.this.scanContacts();
            if(count > 0) {
                ContactManager.this.ready = true;
                ContactListener listener;
                // The listener is read and cleared under the monitor, so a requestSync that races
                // with this scan is either served now or keeps its listener for the next run.
                synchronized(ContactManager.this) {
                    listener = ContactManager.this.listener;
                    ContactManager.this.listener = null;
                }
                if(listener != null) {
                    listener.onContactsLoaded(ContactManager.this.readyContacts());
                } else {
                    ArrayList nameList = ContactManager.this.displayNames();
                    if(nameList == null) {
                        return true;
                    }

                    String[] names = new String[nameList.size()];
                    nameList.toArray(names);
                    SpeechClient.getInstance().setContactList(names);
                }
            } else if(count == 0 && msg.what == 1 && ContactManager.this.retryCount < 7) {
                ++ContactManager.this.retryCount;
                ContactManager.this.handler.removeMessages(1);
                ContactManager.this.handler.removeMessages(2);
                ContactManager.this.handler.sendMessageDelayed(Message.obtain(ContactManager.this.handler, 1), 1000L);
            } else if(count == 0) {
                ContactManager.this.ready = false;
            }

            // Stops the thread unless a retry or a sync is pending; the next requestSync starts a
            // new one.
            synchronized(ContactManager.this) {
                // This check runs under the same monitor that requestSync posts under, so no
                // request can be posted between the check and quitting the thread.
                if(!ContactManager.this.handler.hasMessages(1) && !ContactManager.this.handler.hasMessages(2)) {
                    this.quitThread();
                }
            }

            return true;
        }

        // quitSafely lets messages that are already due finish, while older platforms only have
        // quit. The handler field is left set, but requestSync checks handlerThread, so the next
        // request builds a new thread and handler.
        private void quitThread() {
            if(ContactManager.this.handlerThread != null) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    ContactManager.this.handlerThread.quitSafely();
                } else {
                    ContactManager.this.handlerThread.quit();
                }

                ContactManager.this.handlerThread = null;
            }

        }
    };

    static {
        // separatorPattern lists the punctuation stripped from names and queries before keying;
        // searchContacts also matches letterPattern against whole queries.
        letterPattern = Pattern.compile("[a-zA-Z]+");
        digitPattern = Pattern.compile("[0-9]+");
        separatorPattern = Pattern.compile("[$&+,.\\-:;_=?@#|\\\\~\\!\\\uff5e\\(\\)\\[\\]\\{\\}\\^\\*]");
    }
}
