/*
 * Wraps the Toodledo v3 web API for the sync code. Each public call builds a sorted parameter map
 * or a form body and hands it to doJSONObjectRequest, which builds the URL, sends it as GET, PUT
 * or POST through the base class and turns the reply into JSON. Token exchange goes through
 * getNewAccessToken instead, which posts straight to account/token.php with the application
 * credentials. Every task, note and list call reads access_token from the session key, so
 * setSessionKey must be called first. doHttpRequest counts down that key's requestCount for each
 * request passing through it.
 */
package miroza.todo.toodledo.sync;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import miroza.todo.sync.ApiBase;
import miroza.todo.sync.TaskApiException;
import miroza.todo.toodledo.ToodledoTodoToday;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToodledoApi extends ApiBase {
  private static final String TAG = "ToodledoApi";
  /**
   * Verb codes for doJSONObjectRequest. Any value other than PUT or POST, including GET, ends in a
   * GET request.
   */
  private final static int GET = 1;
  private final static int PUT = 2;
  private final static int POST = 3;
  protected static final String APPLICATION_ID = "YOUR_APPLICATION_ID";
  private static final String APPLICATION_TOKEN = "YOUR_APPLICATION_TOKEN";
  /**
   * Name of the query or form parameter that carries the session key's access_token on each
   * authenticated call.
   */
  private static final String AUTH_KEY = "access_token";
  protected final static long ACCESS_TOKEN_EXPIRY = (30 * 60 * 1000) * 4; // 2 hours
  protected final static long REFERSH_TOKEN_EXPIRY = 2592000000L; // 30 days
  protected static final String AUTHORIZATION_CODE = "authorization_code";
  protected static final String REFRESH_TOKEN = "refresh_token";
  protected static final String AUTHORIZE_URL = "todotoday://toodledo.authorize";
  private static final String TOODLEDOAPIURL = "http://api.toodledo.com/3/";
  private static final String TOODLEDOAPIURL_SSL = "https://api.toodledo.com/3/";
  protected final static int MAX_SESSION_REQUESTS = 100; 
  /**
   * Current session, read by the authenticated calls and decremented in doHttpRequest. Those calls
   * dereference it without a null check, so they throw NullPointerException if it was never set.
   */
  private ToodledoSessionKey mSessionKey;
  /**
   * Passed as the secure flag to doJSONObjectRequest by most calls; account lookup passes true
   * instead.
   */
  private boolean mUseSSL = false;
  
  public ToodledoApi(boolean useSSL){
    super();
    mUseSSL = useSSL;
  }
    
  public void setSessionKey(ToodledoSessionKey sessionKey){
    mSessionKey = sessionKey;
  }
  
  /**
   * Builds the authorization page URL with a fixed scope list, whose spaces are already encoded as
   * %20. state is appended without encoding, so it must already be URL-safe.
   */
  public static String getAuthorizationUrl(String state){
    return apiUrl() + "account/authorize.php?response_type=code&client_id="
      + APPLICATION_ID  + "&state=" + state + "&scope=basic%20tasks%20notes%20share%20write";
      
  }
  
  /** The API's address: the system property toodledo.api.url (e.g. a local replacement) if set, else Toodledo's. */
  private static String apiUrl() {
    return System.getProperty("toodledo.api.url", TOODLEDOAPIURL_SSL);
  }

  /**
   * Appends the map as a query string in its iteration order. The first entry gets '?' and later
   * ones ';', and only values are URL-encoded as UTF-8. For example, {a="x y"} gives baseUrl +
   * "?a=x+y", and an empty map returns baseUrl unchanged.
   */
  private String generateURL(String baseUrl, Map<String, String> parameter) {
 
    StringBuffer strbufferRaw = new StringBuffer();
    try {
      Iterator<?> iterator = parameter.entrySet().iterator();
      if (iterator.hasNext()) {
        Map.Entry<?, ?> mapentryCurrent =(Map.Entry<?, ?>) iterator.next();
        strbufferRaw.append("?").append(mapentryCurrent.getKey());
        strbufferRaw.append("=").append(URLEncoder.encode((String) mapentryCurrent.getValue(), "UTF-8"));
      }

      while (iterator.hasNext()) {

        Map.Entry<?, ?> m =(Map.Entry<?, ?>) iterator.next();
        strbufferRaw.append(";").append(m.getKey());
        strbufferRaw.append("=").append(URLEncoder.encode((String)m.getValue(), "UTF-8"));
      }
    } catch (UnsupportedEncodingException e) {
      // UTF-8 is always supported
    }
    
    return baseUrl + strbufferRaw.toString();
  }
    
  /**
   * Always adds appid before the caller's parameters, so a caller key named appid would replace
   * it. The TreeMap sorts keys, which puts access_token ahead of appid in the query.
   */
  private String generateRequestURL(String path, Map<String, String> parameters) {
    Map<String, String> params = new TreeMap<String, String>();
    params.put("appid", APPLICATION_ID);
    if (parameters != null){
      params.putAll(parameters);
    }
    String baseUrl = apiUrl() + path + ".php";
      
    return generateURL(baseUrl, params);
  }

  /**
   * Same as generateRequestURL, except that appid is added only when parameters is non-null. The
   * form-body calls pass null, so they get a bare path URL and carry appid in their body instead.
   */
  private String generateSecureRequestURL(String path, Map<String, String> parameters) {
    Map<String, String> params = new TreeMap<String, String>();
    if (parameters != null){
      params.put("appid", APPLICATION_ID);
      params.putAll(parameters);
    }
    String baseUrl = apiUrl() + path + ".php";
      
    return generateURL(baseUrl, params);
  }
  
  /**
   * Counts each request against the session key before delegating; with no key set, nothing is
   * counted.
   */
  @Override
  protected StringBuffer doHttpRequest(HttpRequestBase httpReq) throws TaskApiException {
    if (mSessionKey != null){
      mSessionKey.requestCount--;
    }
    return super.doHttpRequest(httpReq);
  }
  
  
  /**
   * Builds the URL and sends it with the chosen verb; PUT and POST attach nameValuesPut as a body
   * when it is non-null. secure only selects which URL builder runs, and both builders use
   * apiUrl().
   */
  protected JSONObject doJSONObjectRequest(String path, Map<String, String> parameters, int verb, 
      List<NameValuePair> nameValuesPut, boolean secure)
  throws TaskApiException, ToodledoSyncException {

    String url = null;
    StringBuffer result;
    if (secure){
      url = this.generateSecureRequestURL(path, parameters);
    }else{
      url = this.generateRequestURL(path, parameters);
    }

    switch (verb) {
    case PUT:{
      if (nameValuesPut == null){
        result = doPutRequest(url);
      } else{
        result = doPutRequest(url, nameValuesPut);
      }
      break;
    }
    case POST:{
      if (nameValuesPut == null){
        result = doPostRequest(url);
      } else{
        result = doPostRequest(url, nameValuesPut);
      }
      break;
    }
    case GET:
    default:{
      result = doGetRequest(url);
      break; 
    }
    }
    try {
      JSONObject json;
      // A reply starting with '[' is a bare array. It is wrapped under "resp" so list callers can
      // read getJSONArray("resp"), and arrays are not checked for errorCode.
      if (result.length() > 0 && result.charAt(0) == '['){
        JSONArray array = new JSONArray(result.toString());
        json = new JSONObject().put("resp", array);
      }
      else{
        // An empty reply fails to parse here and surfaces as ToodledoSyncException. An object
        // holding errorCode becomes a ToodledoSyncException built from that object.
        json = new JSONObject(result.toString());       
        if (json.has("errorCode")) {
          throw new ToodledoSyncException(json);
        }
      }
      return json;

    } catch (JSONException e) {
      throw new ToodledoSyncException(e);
    }
  }
  
  /**
   * Exchanges either an authorization code or a refresh token, depending on grantType; any other
   * grantType sends grant_type alone. The parsed reply is returned without the errorCode check
   * that doJSONObjectRequest applies, and a parse failure becomes TaskApiException.
   */
  public JSONObject getNewAccessToken(String grantType, String code)
  throws TaskApiException {
    List<NameValuePair> nameValNewAuth = new ArrayList<NameValuePair>();
    nameValNewAuth.add(new BasicNameValuePair("grant_type", grantType));
    if (grantType.equals(AUTHORIZATION_CODE)) {
      nameValNewAuth.add(new BasicNameValuePair("code", code));
    } else if (grantType.equals(REFRESH_TOKEN)) {
      nameValNewAuth.add(new BasicNameValuePair(REFRESH_TOKEN, code));
    }
    
    // Version, device and OS go along as extra form fields. A failed package lookup leaves vers
    // out and the request still proceeds.
    Context context = ToodledoTodoToday.getAppContext();
    String appVersion = null;
    try{
      appVersion = context.getPackageManager().getPackageInfo(
          context.getPackageName(), 0).versionName;
      nameValNewAuth.add(new BasicNameValuePair("vers", appVersion));
    }catch (PackageManager.NameNotFoundException e) {
      // the version is optional
    }
    // device reads as the model followed by the product in parentheses; os is "Android " plus the
    // release string.
    nameValNewAuth.add(new BasicNameValuePair("device", 
          Build.MODEL + " (" + Build.PRODUCT + ")"));
    nameValNewAuth.add(new BasicNameValuePair("os", "Android " +
        android.os.Build.VERSION.RELEASE));
    
    // HTTP POST
    UsernamePasswordCredentials creds = new UsernamePasswordCredentials(APPLICATION_ID , APPLICATION_TOKEN);

    // Posts directly rather than through doJSONObjectRequest, passing the application id and token
    // as username/password credentials.
    StringBuffer result = doPostRequest(apiUrl() + "account/token.php",
        nameValNewAuth, creds);

    try {
      return new JSONObject(result.toString());
    } catch (JSONException e) {
      throw new TaskApiException(e);
    }
  }
  
  /**
   * Requests a token for userId signed with md5(userId + APPLICATION_TOKEN), leaving null optional
   * fields out of the query. A reply without a token field throws ToodledoSyncException.
   */
  public String toodledoAccountToken(String userId, String appVersion, String deviceInfo, String osInfo) throws TaskApiException {
    TreeMap<String, String> params = new TreeMap<String, String>();
    params.put("userid", userId);
    if (appVersion != null){
      params.put("vers", appVersion);
    }
    if (deviceInfo != null){
      params.put("device", deviceInfo);
    }
    if (osInfo != null){
      params.put("os", osInfo);
    }
    String signature = md5(userId + APPLICATION_TOKEN);
    params.put("sig", signature);
    try {
      JSONObject json = doJSONObjectRequest("account/token", params, GET, null, mUseSSL);
      return json.getString("token");
    } catch (JSONException e) {
      throw new ToodledoSyncException(e);
    }
  }
  
  /**
   * Looks up the user id for an email and password. Unlike the other calls it always uses the
   * secure URL builder, so appid is included; a reply without userid throws ToodledoSyncException.
   */
  public String toodledoAccoutLookup(String userId, String password) throws TaskApiException {
    TreeMap<String, String> params = new TreeMap<String, String>();
    String signature = md5(userId + APPLICATION_TOKEN);
    params.put("sig", signature);
    params.put("email", userId);
    params.put("pass", password);
    try {
      JSONObject json = doJSONObjectRequest("account/lookup", params, GET, null, true);
      return json.getString("userid");
    } catch (JSONException e) {
      throw new ToodledoSyncException(e);
    }
  }

  
  /**
   * Returns the whole account reply. It is an object, so there is no resp array to unwrap.
   */
  public JSONObject toodledoGetAccount() throws TaskApiException {
    TreeMap<String, String> params = new TreeMap<String, String>();
    params.put(AUTH_KEY, mSessionKey.access_token);
    return doJSONObjectRequest("account/get", params, GET, null, mUseSSL);
  }

  /**
   * Returns the wrapped array. An object reply without errorCode has no resp key, so getJSONArray
   * fails and ToodledoSyncException is thrown; the other list getters below behave the same way.
   */
  public JSONArray toodledoGetLocations() throws TaskApiException {
    TreeMap<String, String> params = new TreeMap<String, String>();
    params.put(AUTH_KEY, mSessionKey.access_token);
    try {
      return doJSONObjectRequest("locations/get", params, GET, null, mUseSSL).getJSONArray("resp");
    } catch (JSONException e) {
      throw new ToodledoSyncException(e);
    }
  }
  
  public JSONArray toodledoGetContexts() throws TaskApiException {
    TreeMap<String, String> params = new TreeMap<String, String>();
    params.put(AUTH_KEY, mSessionKey.access_token);
    try {
      return doJSONObjectRequest("contexts/get", params, GET, null, mUseSSL).getJSONArray("resp");
    } catch (JSONException e) {
      throw new ToodledoSyncException(e);
    }
  }
   
  
  public JSONArray toodledoGetGoals() throws TaskApiException {
    TreeMap<String, String> params = new TreeMap<String, String>();
    params.put(AUTH_KEY, mSessionKey.access_token);
    try {
      return doJSONObjectRequest("goals/get", params, GET, null, mUseSSL).getJSONArray("resp");
    } catch (JSONException e) {
      throw new ToodledoSyncException(e);
    }
  }
  
  
  public JSONArray toodledoGetFolders() throws TaskApiException {
    TreeMap<String, String> params = new TreeMap<String, String>();
    params.put(AUTH_KEY, mSessionKey.access_token);
    try {
      return doJSONObjectRequest("folders/get", params, GET, null, mUseSSL).getJSONArray("resp");
    } catch (JSONException e) {
      throw new ToodledoSyncException(e);
    }
  }
  
  
  /**
   * Uses the account/collaborators path rather than a collaborators/get path, but returns the same
   * resp array.
   */
  public JSONArray toodledoGetCollaborators() throws TaskApiException {
    TreeMap<String, String> params = new TreeMap<String, String>();
    params.put(AUTH_KEY, mSessionKey.access_token);
    try {
      return doJSONObjectRequest("account/collaborators", params, GET, null, mUseSSL).getJSONArray("resp");
    } catch (JSONException e) {
      throw new ToodledoSyncException(e);
    }
  }
  
  /**
   * modifiedAfter is in milliseconds and is sent in seconds, truncated, so 5999 gives modafter=5.
   * Zero or a negative value omits modafter and the whole task list is requested. fields names the
   * optional columns the reply should include.
   */
  public JSONArray toodledoGetTasks(long modifiedAfter) throws TaskApiException {
    TreeMap<String, String> params = new TreeMap<String, String>();
    params.put(AUTH_KEY, mSessionKey.access_token);
    if (modifiedAfter > 0){
      params.put("modafter", String.valueOf(modifiedAfter/1000));
    }
    params.put("fields", 
        "tag,folder,context,goal,location,duedate,duedatemod,startdate,duetime,starttime,repeat,repeatfrom,status,length,priority,star,context,note,parent,children,order,remind,added,timer,timeron");
    
    try {
      return doJSONObjectRequest("tasks/get", params, GET, null, mUseSSL).getJSONArray("resp");
    } catch (JSONException e) {
      throw new ToodledoSyncException(e);
    }
  }
  
  /**
   * Unlike toodledoGetTasks, after is always sent, so 0 gives after=0. Milliseconds are truncated
   * to seconds the same way.
   */
  public JSONArray toodledoGetDeletedTasks(long deletedAfter) throws TaskApiException {
    TreeMap<String, String> params = new TreeMap<String, String>();
    params.put(AUTH_KEY, mSessionKey.access_token);
    params.put("after", String.valueOf(deletedAfter/1000));
    try {
      return doJSONObjectRequest("tasks/deleted", params, GET, null, mUseSSL).getJSONArray("resp");
    } catch (JSONException e) {
      throw new ToodledoSyncException(e);
    }
  }
  
  /**
   * Sends a single task edit by PUT. The map becomes one JSON object with id set to remoteId,
   * overwriting any id already in the map, wrapped in a one-element array as the tasks field. The
   * whole reply object is returned, not its resp array.
   */
  public JSONObject toodledoUpdateTask(String remoteId, Map<String, String> map) throws TaskApiException {
    try {
      JSONObject fieldsJson = new JSONObject(map);
      fieldsJson.put("id", remoteId);
      JSONArray parentJson = new JSONArray().put(fieldsJson);

      List<NameValuePair> nameValuesPut = new ArrayList<NameValuePair>();
      nameValuesPut.add(new BasicNameValuePair(AUTH_KEY, mSessionKey.access_token));
      nameValuesPut.add(new BasicNameValuePair("appid", APPLICATION_ID)); 
      nameValuesPut.add(new BasicNameValuePair("tasks", parentJson.toString()));

      return doJSONObjectRequest("tasks/edit", null, PUT, nameValuesPut, mUseSSL);
    } catch (JSONException e) {
      throw new ToodledoSyncException(e);
    }
  }
  /**
   * Batch edit by POST: tasks is sent as given, and the reply's resp array is returned.
   */
  public JSONArray toodledoUpdateTasks(JSONArray tasks) throws TaskApiException {
    List<NameValuePair> nameValues = new ArrayList<NameValuePair>();
    nameValues.add(new BasicNameValuePair(AUTH_KEY, mSessionKey.access_token));
    nameValues.add(new BasicNameValuePair("appid", APPLICATION_ID));
    nameValues.add(new BasicNameValuePair("tasks", tasks.toString()));
    try {
      return doJSONObjectRequest("tasks/edit", null, POST, nameValues, mUseSSL).getJSONArray("resp");
    } catch (JSONException e) {
      throw new ToodledoSyncException(e);
    }
  }
  
  /**
   * Notes counterpart of toodledoUpdateTasks, posting to notes/edit.
   */
  public JSONArray toodledoUpdateNotes(JSONArray notes) throws TaskApiException {
    List<NameValuePair> nameValues = new ArrayList<NameValuePair>();
    nameValues.add(new BasicNameValuePair(AUTH_KEY, mSessionKey.access_token));
    nameValues.add(new BasicNameValuePair("appid", APPLICATION_ID));   
    nameValues.add(new BasicNameValuePair("notes", notes.toString()));
    try {
      return doJSONObjectRequest("notes/edit", null, POST, nameValues, mUseSSL).getJSONArray("resp");
    } catch (JSONException e) {
      throw new ToodledoSyncException(e);
    }
  }

  /**
   * Batch add by POST to tasks/add, returning the reply's resp array.
   */
  public JSONArray toodledoCreateTasks(JSONArray tasks) throws TaskApiException {
    List<NameValuePair> nameValues = new ArrayList<NameValuePair>();
    nameValues.add(new BasicNameValuePair(AUTH_KEY, mSessionKey.access_token));
    nameValues.add(new BasicNameValuePair("appid", APPLICATION_ID));
    nameValues.add(new BasicNameValuePair("tasks", tasks.toString()));
    try {
      return doJSONObjectRequest("tasks/add", null, POST, nameValues, mUseSSL).getJSONArray("resp");
    } catch (JSONException e) {
      throw new ToodledoSyncException(e);
    }
  }
  public JSONArray toodledoCreateNotes(JSONArray notes) throws TaskApiException {
    List<NameValuePair> nameValues = new ArrayList<NameValuePair>();
    nameValues.add(new BasicNameValuePair(AUTH_KEY, mSessionKey.access_token));
    nameValues.add(new BasicNameValuePair("appid", APPLICATION_ID));
    nameValues.add(new BasicNameValuePair("notes", notes.toString()));
    try {
      return doJSONObjectRequest("notes/add", null, POST, nameValues, mUseSSL).getJSONArray("resp");
    } catch (JSONException e) {
      throw new ToodledoSyncException(e);
    }
  }
  
  /**
   * Batch delete; tasks is sent as the tasks field, and the reply's resp array is returned.
   */
  public JSONArray toodledoDeleteTasks(JSONArray tasks) throws TaskApiException {
    List<NameValuePair> nameValues = new ArrayList<NameValuePair>();
    nameValues.add(new BasicNameValuePair(AUTH_KEY, mSessionKey.access_token));
    nameValues.add(new BasicNameValuePair("appid", APPLICATION_ID));
    nameValues.add(new BasicNameValuePair("tasks", tasks.toString()));
    try {
      return doJSONObjectRequest("tasks/delete", null, POST, nameValues, mUseSSL).getJSONArray("resp");
     } catch (JSONException e) {
       throw new ToodledoSyncException(e);
     }
  }
  
  public JSONArray toodledoDeleteNotes(JSONArray notes) throws TaskApiException{
    List<NameValuePair> nameValues = new ArrayList<NameValuePair>();
    nameValues.add(new BasicNameValuePair(AUTH_KEY, mSessionKey.access_token));
    nameValues.add(new BasicNameValuePair("appid", APPLICATION_ID));
    nameValues.add(new BasicNameValuePair("notes", notes.toString()));
    try {
      return doJSONObjectRequest("notes/delete", null, POST, nameValues, mUseSSL).getJSONArray("resp");
     } catch (JSONException e) {
       throw new ToodledoSyncException(e);
     }
  }
  
  /**
   * Adds one task and returns the id of the first entry in the reply's resp array. A reply without
   * that array or id throws ToodledoSyncException.
   */
  public String toodledoAddTask(Map<String, String> map) throws TaskApiException {
    JSONObject fieldsJson = new JSONObject(map);
    JSONArray parentJson = new JSONArray().put(fieldsJson);

    List<NameValuePair> nameValues = new ArrayList<NameValuePair>();
    nameValues.add(new BasicNameValuePair(AUTH_KEY, mSessionKey.access_token));
    nameValues.add(new BasicNameValuePair("appid", APPLICATION_ID)); 
    nameValues.add(new BasicNameValuePair("tasks", parentJson.toString()));

    JSONObject json = doJSONObjectRequest("tasks/add", null, POST, nameValues, mUseSSL);
    try {
      return json.getJSONArray("resp").getJSONObject(0).getString("id");
    } catch (JSONException e) {
      throw new ToodledoSyncException(e);
    }
  }

  /**
   * Deletes one task by sending a one-element id array. The reply is discarded, but error replies
   * still throw from doJSONObjectRequest.
   */
  public void toodledoDeleteTask(String taskId) throws TaskApiException{
    JSONArray tasks = new JSONArray().put(taskId);
    List<NameValuePair> nameValues = new ArrayList<NameValuePair>();
    nameValues.add(new BasicNameValuePair(AUTH_KEY, mSessionKey.access_token));
    nameValues.add(new BasicNameValuePair("appid", APPLICATION_ID));
    nameValues.add(new BasicNameValuePair("tasks", tasks.toString()));
    doJSONObjectRequest("tasks/delete", null, POST, nameValues, mUseSSL);
  }
  
  /**
   * Note counterpart of toodledoDeleteTask, posting to notes/delete.
   */
  public void toodledoDeleteNote(String noteId) throws TaskApiException{
    JSONArray notes = new JSONArray().put(noteId);
    List<NameValuePair> nameValues = new ArrayList<NameValuePair>();
    nameValues.add(new BasicNameValuePair(AUTH_KEY, mSessionKey.access_token));
    nameValues.add(new BasicNameValuePair("appid", APPLICATION_ID));
    nameValues.add(new BasicNameValuePair("notes", notes.toString()));
    doJSONObjectRequest("notes/delete", null, POST, nameValues, mUseSSL);
  }
  
  /**
   * Builds a session key from a password login. It first fetches a token, which counts against any
   * key already set. It then sets access_token to md5(md5(password) + APPLICATION_TOKEN + token),
   * an expiry, and a budget of 250 requests that doHttpRequest counts down. The key is not stored
   * here, so callers must pass it to setSessionKey.
   */
  public ToodledoSessionKey  getNewSessionKey(String userId, String password, String appVersion, String deviceInfo, String osInfo)
  throws TaskApiException{
    String token = toodledoAccountToken(userId, appVersion, deviceInfo, osInfo);
    ToodledoSessionKey sessionKey = new ToodledoSessionKey();
    
    long curTime = System.currentTimeMillis();
    // 3 hours plus 55 minutes
    sessionKey.access_token_expiry = curTime + 10800000L + 3300000L;
    sessionKey.requestCount = 250;
    String signature = md5(md5(password) + APPLICATION_TOKEN + token);
    sessionKey.access_token = signature;    
    return sessionKey;
  }
  
  /**
   * Unlike toodledoGetTasks, modafter is sent even when modifiedAfter is 0, as "0".
   */
  public JSONArray toodledoGetNotes(long modifiedAfter) throws TaskApiException {
    TreeMap<String, String> params = new TreeMap<String, String>();
    params.put(AUTH_KEY, mSessionKey.access_token);
    params.put("modafter", String.valueOf(modifiedAfter/1000));
    
    try {
      return doJSONObjectRequest("notes/get", params, GET, null, mUseSSL).getJSONArray("resp");
    } catch (JSONException e) {
      throw new ToodledoSyncException(e);
    }
  }

  /**
   * Notes counterpart of toodledoGetDeletedTasks; after is always sent in truncated seconds.
   */
  public JSONArray toodledoGetDeletedNotes(long deletedAfter) throws TaskApiException {
    TreeMap<String, String> params = new TreeMap<String, String>();
    params.put(AUTH_KEY, mSessionKey.access_token);
    params.put("after", String.valueOf(deletedAfter/1000));
    
    try {
      return doJSONObjectRequest("notes/deleted", params, GET, null, mUseSSL).getJSONArray("resp");
    } catch (JSONException e) {
      throw new ToodledoSyncException(e);
    }
  }
  
  /**
   * Mutable session holder whose package-private fields are changed in place. getNewSessionKey
   * fills only access_token, access_token_expiry, in System.currentTimeMillis units, and
   * requestCount.
   */
  static class ToodledoSessionKey{
    String access_token;
    String refresh_token;
    String scope;
    long access_token_expiry;
    long refresh_token_expiry;
    int requestCount;
  }
}
