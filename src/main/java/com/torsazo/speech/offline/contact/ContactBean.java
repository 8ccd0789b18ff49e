/*
 * Plain public-field record for one contact entry, marked with the BasicApi tag; equals and
 * hashCode look only at contactId.
 */
package com.torsazo.speech.offline.contact;

import com.torsazo.speech.annotation.BasicApi;

@BasicApi
public class ContactBean {
    @BasicApi
    public int contactId;
    @BasicApi
    public String displayName;
    @BasicApi
    public String formattedNumber;
    @BasicApi
    public String phoneNum;
    @BasicApi
    public int phoneType;
    @BasicApi
    public String pinyin;

    /**
     * Hashes contactId alone, matching equals, so two beans for the same contact with different
     * numbers count as equal and a hash set keeps just one of them.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + contactId;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ContactBean other = (ContactBean) obj;
        if (contactId != other.contactId)
            return false;
        return true;
    }
}
