package net.talveren.asdk.api.request;

/**
 * ERROR_* values are the errorCode given to OnApiResponseCallback.onFailure. RESULT_* values
 * belong to the "result" key of a response body. The two sets overlap numerically
 * (ERROR_SIGNATURE_NOT_MATCH and RESULT_OK are both 0), so never compare across them.
 */
public class ApiResponse {

    /**
     * oAuth signature not match
     */
    public static final int ERROR_SIGNATURE_NOT_MATCH = 0;

    /**
     * primitive error
     */
    public static final int ERROR_PRIMITIVE = 1;

    /**
     * General error
     */
    public static final int ERROR_GENERAL = 2;

    /**
     * API specific error
     */
    public static final int ERROR_API_SPEC = 3;

    /**
     * Other error
     */
    public static final int ERROR_OTHER = 4;

    /**
     * Response json tag define
     */
    public static final String KEY_RESULT = "result";
    
    /**
     * Response json tag define
     */
    public static final String KEY_ENTRY = "entry";
    
    /**
     * Response json tag define
     */
    public static final String KEY_OFFSET = "offset";
    
    /**
     * Response json tag define
     */
    public static final String KEY_LIMIT = "limit";
    
    /**
     * Response json tag define
     */
    public static final String KEY_HAS_MORE = "has_more";
    
    /**
     * KEY resolve_url for payment notification
     */
    public static final String KEY_RESOLVE_URL = "resolve_url";

    /**
     * Result define: ok
     */
    public static final int RESULT_OK = 0;

    /**
     * Result define: ng
     */
    public static final int RESULT_NG = 1;

    /**
     * Non-static inner class, so each instance needs an enclosing ApiResponse. Hence
     * getPagingInstance(). Fields are public and writable directly.
     */
    public class Paging {
        public boolean has_more;
        public int offset;
        public int limit;

        /**
         * check if has more latest entrys
         * 
         * @return true for more entrys not fetched, otherwise false
         */
        public boolean getHasMore() {
            return has_more;
        }

        /**
         * get offset
         * 
         * @return offset
         */
        public int getOffset() {
            return offset;
        }

        /**
         * get limit
         * 
         * @return limit
         */
        public int getLimit() {
            return limit;
        }

        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("has_more : ").append(has_more)
                    .append(", offset : ").append(offset).append(", limit : ")
                    .append(limit);
            return buffer.toString();
        }
    }

    /**
     * Returns a new, empty Paging instance.
     * 
     * @return Paging
     */
    public Paging getPagingInstance() {
        // The new instance starts with has_more false, offset 0 and limit 0 until its fields are
        // filled in.
        return new Paging();
    }

}
