/*
 * Represents a failed sync call that wraps either a cause or the JSON error response. When a
 * response is present, the message and the numeric error code are read from it.
 */
package miroza.todo.toodledo.sync;

import miroza.todo.sync.TaskApiException;

import org.json.JSONException;
import org.json.JSONObject;

public class ToodledoSyncException extends TaskApiException {
	private JSONObject errResp=null;
	private static final long serialVersionUID=1;

    public ToodledoSyncException(Throwable t) {
        super(t);
    }

    public ToodledoSyncException(JSONObject resp) {
        errResp=resp;
    }
    
	/**
	 * The message comes from the first source present: the inherited errStr, then the response's
	 * errorDesc (an empty string if that field is missing), then the cause's message, and
	 * otherwise "Unknown Error".
	 */
	@Override
    public String getMessage() {
		String errStr;
        if (this.errStr!=null) {
        	errStr = this.errStr;
        } else if (errResp!=null) {
        	errStr = "";
        	try {
        		errStr=(String) errResp.get("errorDesc");
        	} catch (JSONException e) {
        	}
        } else {
        	errStr = getCause() != null ? getCause().getMessage() : "Unknown Error";
        }
        return errStr;
    }
	
    /**
     * Returns 0 when there is no response or it has no errorCode. The field is read as a string
     * and parsed, so "4" gives 4.
     */
    public int getErrorCode() {
    	int errCode=0;
    	if (errResp!=null) {
    		try {
    			errCode=Integer.valueOf((String)errResp.get("errorCode"));
    		} catch (JSONException e) {
    		}
    	}
    	return errCode;
    }
}
