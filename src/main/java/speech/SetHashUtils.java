/*
 * Hashes a set of strings to a hex MD5 that does not depend on iteration order. Elements are
 * sorted, each is followed by a comma, and the text is hashed in the platform charset, so {"b",
 * "a"} hashes "a,b,".
 */
package speech;

import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class SetHashUtils {
    public static String md5OfSortedSet(Set<String> values) {
        List<String> list = new ArrayList<>(values);
        Collections.sort(list);

        StringBuilder sb = new StringBuilder();
        for (String t : list) {
            sb.append(t).append(",");
        }
        Hasher hasher = Hashing.md5().newHasher();
        hasher.putBytes(sb.toString().getBytes());
        return hasher.hash().toString();
    }
}
