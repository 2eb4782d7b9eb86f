package net.talveren.asdk.core.resource;

/**
 * One row of the resource table: a raw resource of the app or a downloaded file, known by name.
 * Status is "exist" or "noexist", the stored type "raw" or "storage".
 */
public class Resource {
    private long mId;
    private String mName;
    private String mStatus;
    private String mStoredType;
    private String mOriginalFileUrl;
    private String mUri;

    public long getId() {
        return mId;
    }

    Resource setId(long id) {
        mId = id;
        return this;
    }

    public String getName() {
        return mName;
    }

    public Resource setName(String name) {
        mName = name;
        return this;
    }

    public String getStatus() {
        return mStatus;
    }

    public Resource setStatus(String status) {
        mStatus = status;
        return this;
    }

    public String getStoredType() {
        return mStoredType;
    }

    public Resource setStoredType(String storedType) {
        mStoredType = storedType;
        return this;
    }

    public String getOriginalFileUrl() {
        return mOriginalFileUrl;
    }

    public Resource setOriginalFileUrl(String originalFileUrl) {
        mOriginalFileUrl = originalFileUrl;
        return this;
    }

    public String getUri() {
        return mUri;
    }

    public Resource setUri(String uri) {
        mUri = uri;
        return this;
    }
}
