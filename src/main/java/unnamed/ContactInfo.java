package unnamed;

/**
 * One phone number of a phone-book contact.
 */
public class ContactInfo {
    private String name;
    private String phone;
    private String sortKey;
    private Long photoId;
    private String lookupKey;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSortKey() {
        return sortKey;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public void setPhotoId(Long photoId) {
        this.photoId = photoId;
    }

    public void setLookupKey(String lookupKey) {
        this.lookupKey = lookupKey;
    }
}
