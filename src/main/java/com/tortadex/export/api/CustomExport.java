package com.tortadex.export.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <table border=1>
 * <tr><td>Parameters</td><td></td><td>Description</td></tr>
 * <tr><td>LOADMODULE</td><td>JSONObject</td><td>Load the particular, modulename should be any one of the names defined in the <b>modules</b> folder while page is used as one of the methods define in the <b>page instance</b> object (i.e, refer ExportLib.js) <br>(e.g: 'fab','kpi', 'input', 'html'...) while page will be any one of the modulename+Export methods e.g: 'fabExport','kpiExport'.</td></tr>
 * <tr><td>URLSOURCE</td><td>String</td><td>Can be any valid webpage url or any javascript code.</td></tr>
 * <tr><td>FILENAME</td><td>String</td><td>File name must not be null we mandotorily save the location where you want the export</td></tr>
 * <tr><td>JSFILES</td><td>Comma seperated list of string</td><td>Url to the external javascript, these files will included in the page instance using the second argument of page.includeJs(_url, callback) method<br><br>Ex: page.includeJs("http://apps.bdimg.com/libs/jquery/1.6.4/jquery.min.js", function(){<br>  //we can execute the functionbody or jsfile function here.<br>});</td></tr> 
 * <tr><td>FUNCTIONBODY</td><td>String</td><td>Any javascript function can be passed as string or set of functions also</td></tr>
 * <tr><td>SELECTOR</td><td>String</td><td>Selector to take snapshot of css id, css class or any html element, by default it takes whole page</td></tr>
 * <tr><td>OUTTYPE</td><td>String</td><td>can be pdf, png, jpeg, gif, bmp etc</td></tr>
 * <tr><td>WAITFOR</td><td>String</td><td>While using this parameter there must be a window.status set to "ready" in defined url or js file or function body, so exporting engine will wait until that status is not equals to ready(STATUS = READY). The engine waits for window.status="ready" before it exports. The web page should set window.status="" initially then on ready phase we need to notify that status.</td></tr> 
 * <tr><td>PDFCONFIG</td><td>JSONObject of PDFConfig</td><td>jsonobject containing margin, orientation and paperformat</td></tr> 
 * <tr><td>ISBASE64</td><td>String</td><td>Boolean(true-if base64, else false)</td></tr>
 * <tr><td>MAXWAITFORALLRESOURCESTOLOAD</td><td>Integer in ms</td><td>Loading external resources which are available in page/url source 
 * <p>
 * <br>Default: 5000(ms).
 * <br>Maximum wait time for loading resources, the waitFor conditional time will be added after MAXWAITFORALLRESOURCESTOLOAD + MAXWAITFORALLEXTERALJSFILESTOLOAD. 
 * </p>
 * </td></tr> 
 * <tr><td>MAXWAITFORALLEXTERALJSFILESTOLOAD</td><td>Integer in ms</td><td>Loading external js files which are provided in jsfiles parameter 
 * <p>
 * <br>Default: 5000(ms).
 * <br>if <b>jsfiles</b> parameter is provided then this will not be considered, if <b>jsfiles</b> is not provided and this parameter is provided then navigation will be blocked for this amount to time.
 * <br>Maximum wait time for loading external js, the waitFor conditional time will be added after MAXWAITFORALLRESOURCESTOLOAD + MAXWAITFORALLEXTERALJSFILESTOLOAD.
 * </p>
 * </td></tr> 
 * <tr><td>MAXWAITINGTIMEFORCONDITION</td><td>Integer in ms</td><td>Default: 5000, Use this if you want to specify the maximum time to wait for the status ready.</td></tr> 
 * </table>
 * <p>
 * <h2><b>Common methods:</b></h2><table border=1><tr><th>METHOD</th><th>DESCRIPTION</th></tr><tr><td>calcReadTimeout()</td><td>Evaluates the connection read timeout while sending request </td></tr><tr><td>setIfNotPresent(String property, Object value)</td><td>Adds the property/value pair to the JSONObject sent to the PhantomJs Server if the property is not present or is null</td></tr><tr><td>getInputParameter()</td><td>Retuns the JSONObject which is sent to the PhantomJs Server</td></tr><tr><td>getParameter(String property)</td><td>Returns the JSON Value of the property passed</td></tr></table>
 * </p>
 */
public class CustomExport {
    /**
     * The string values, not the constant names, are the JSON keys the server receives. Several
     * differ from their names: FILENAME is sent as "filename" and OUTTYPE as "outType".
     */
    public static final String LOADMODULE = "LOADMODULE";
    public static final String URLSOURCE = "URLSOURCE";
    public static final String HTMLSOURCE = "HTMLSOURCE";
    /**
     * MODULENAME and MODULEPAGE are keys inside the LOADMODULE object, not top-level keys.
     */
    public static final String MODULENAME = "NAME";
    public static final String MODULEPAGE = "PAGE";
    public static final String FILENAME = "filename";
    public static final String OUTTYPE = "outType";
    public static final String ISBASE64 = "isBase64";
    public static final String SELECTOR = "selector";
    public static final String JSEXECUTION = "jsexecution";
    public static final String FUNCTIONBODY = "functionbody";
    public static final String JSFILES = "jsfiles";
    public static final String WAITFOR = "waitFor";
    public static final String STATUS = "status";
    public static final String VIEWPORTWIDTH = "viewPortWidth";
    public static final String CLIPRECTOBJECT = "clipRectObject";
    public static final String PDFCONFIG = "pdfConfig";
    public static final String PAGESETTINGS = "pageSettings";
    public static final String QUALITY = "quality";
    public static final String MAXWAITFORALLRESOURCESTOLOAD = "maxWaitForAllResourcesToLoad";
    public static final String MAXWAITFORALLEXTERALJSFILESTOLOAD = "maxWaitForAllExteralJsFilesToLoad";
    public static final String MAXWAITINGTIMEFORCONDITION = "maxWaitingTimeForCondition";
    public static final String ISPHANTOMJS = "window.BROWSER_PHANTOMJS";
    /**
     * overheadProcessingTime = Overhead processing time which is engaged by network and disk access
     */
    private int overheadProcessingTime = 4000;
    /**
     * pageLoadingTime = time taken by the browser to load and execute any client side javascript code
     */
    private int pageLoadingTime = 2000;
    /**
     * inputParameter = json object of the properties to be sent to phantomjs
     */
    private JSONObject inputParameter;

    public CustomExport() throws JSONException {
        this(new JSONObject());
    }

    /**
     * The passed object is kept as is, not copied. Defaults and every later add call write into
     * the caller's JSONObject.
     */
    public CustomExport(JSONObject inputparams) throws JSONException {
        this.inputParameter = inputparams;
        // Defaults fill only missing or null keys, so wait times already present in the passed
        // object are kept.
        this.setDefaultParams();
    }

    public void setDefaultParams() throws JSONException {
        // These three defaults ensure calcReadTimeout always finds its keys. With nothing else
        // set, the read timeout is 5000 * 3 + 2000 + 4000 = 21000 ms.
        setIfNotPresent(MAXWAITFORALLRESOURCESTOLOAD, 5000);
        setIfNotPresent(MAXWAITFORALLEXTERALJSFILESTOLOAD, 5000);
        setIfNotPresent(MAXWAITINGTIMEFORCONDITION, 5000);
    }

    public void setIfNotPresent(String param, Object value) throws JSONException {
        // isNull is true both for an absent key and for an explicit JSON null, so either one is
        // replaced.
        if (this.inputParameter.isNull(param)) {
            this.inputParameter.put(param, value);
        }
    }

    /**
     * Each wait value must be stored as an Integer; a String or Long under these keys makes the
     * cast throw ClassCastException. The sum is plain int arithmetic with no bound check. Example:
     * 5000 + 5000 + 10000 + 2000 + 4000 = 26000 ms.
     */
    public int calcReadTimeout() throws JSONException {
        return (Integer)this.getParameter(MAXWAITFORALLRESOURCESTOLOAD) + (Integer)this.getParameter(MAXWAITFORALLEXTERALJSFILESTOLOAD) + (Integer)this.getParameter(MAXWAITINGTIMEFORCONDITION) +
               this.pageLoadingTime + this.overheadProcessingTime;
    }

    /**
     * @return Returns the inputParameter.
     */
    public JSONObject getInputParameter() {
        return inputParameter;
    }

    /**
     * @param param
     * @return Returns the jsonObject parameter value.
     * @throws JSONException 
     */
    public Object getParameter(String param) throws JSONException {
        // An explicit JSON null is returned as Java null, the same as a missing key.
        return this.inputParameter.isNull(param) ? null : this.inputParameter.get(param);
    }

    public void addModule(String module, String page) throws JSONException {
        JSONObject moduledetail = new JSONObject();
        moduledetail.put(MODULENAME, module);
        moduledetail.put(MODULEPAGE, page);
        this.inputParameter.put(LOADMODULE, moduledetail);
    }

    public void addURL(String url) throws JSONException {
        this.inputParameter.put(URLSOURCE, url);
    }

    public void addHTMLSource(String htmlcontent) throws JSONException {
        this.inputParameter.put(HTMLSOURCE, htmlcontent);
    }

    /**
     * Either argument may be null. If both are null nothing is written and any earlier jsexecution
     * entry stays. Otherwise the whole entry is replaced, and the array order is kept in jsfiles.
     */
    public void addJSExecution(String[] jsexecution_array, String jsexecution_string) throws JSONException {
        JSONObject jsObj = new JSONObject();
        if (jsexecution_array != null) {
            JSONArray jsarray = new JSONArray();
            for (String value : jsexecution_array) {
                jsarray.put(value);
            }
            jsObj.put(JSFILES, jsarray);
        }
        if (jsexecution_string != null) {
            jsObj.put(FUNCTIONBODY, jsexecution_string);
        }
        if (jsexecution_array != null || jsexecution_string != null) {
            this.inputParameter.put(JSEXECUTION, jsObj);
        }
    }

    /**
     * Replaces any earlier jsexecution entry as a whole.
     */
    public void addJSExecution(JSONObject jsExecutionJSON) throws JSONException {
        this.inputParameter.put(JSEXECUTION, jsExecutionJSON);
    }

    public void addSelector(String selector) throws JSONException {
        this.inputParameter.put(SELECTOR, selector);
    }

    public void addOutType(String outtype) throws JSONException {
        this.inputParameter.put(OUTTYPE, outtype);
    }

    public void addFileName(String filename) throws JSONException {
        this.inputParameter.put(FILENAME, filename);
    }

    /**
     * The argument must not be null, because unboxing it would throw. Only true writes the key, as
     * the string "true"; false leaves any earlier value untouched.
     */
    public void addIsBase64(Boolean isBase64) throws JSONException {
        if (isBase64) {
            this.inputParameter.put(ISBASE64, "true");
        }
    }

    public void addWaitFor(String waitFor) throws JSONException {
        this.inputParameter.put(WAITFOR, waitFor);
    }

    public void addViewPortWidth(int viewportwidth) throws JSONException {
        this.inputParameter.put(VIEWPORTWIDTH, viewportwidth);
    }

    /**
     * @param clipRectObject JSONObject containing the (x, y, width, height) parameters
     * @throws JSONException 
     * 
     */
    public void addClipRectObject(JSONObject clipRectObject) throws JSONException {
        this.inputParameter.put(CLIPRECTOBJECT, clipRectObject);
    }

    /**
     * @param pdfConfig PDFConfig object
     * @throws JSONException 
     * 
     */
    public void addPdfParams(PDFConfig pdfConfig) throws JSONException {
        // Forces outType to "pdf" and overrides an earlier addOutType. A later addOutType call
        // changes it again.
        this.addOutType("pdf");
        this.inputParameter.put(PDFCONFIG, pdfConfig.getJson());
    }

    public void addPageSettings(JSONObject pagesettings) throws JSONException {
        this.inputParameter.put(PAGESETTINGS, pagesettings);
    }

    public void addQuality(int quality) throws JSONException {
        this.inputParameter.put(QUALITY, quality);
    }

    /**
     * @param maxWaitForAllResourcesToLoad in ms
     * @throws JSONException 
     * 
     */
    public void addMaxWaitForAllResourcesToLoad(int maxWaitForAllResourcesToLoad) throws JSONException {
        // Part of calcReadTimeout, so raising it also lengthens the HTTP read timeout.
        this.inputParameter.put(MAXWAITFORALLRESOURCESTOLOAD, maxWaitForAllResourcesToLoad);
    }

    /**
     * @param maxWaitForAllExteralJsFilesToLoad in ms
     * @throws JSONException 
     * 
     */
    public void addMaxWaitForAllExteralJsFilesToLoad(int maxWaitForAllExteralJsFilesToLoad) throws JSONException {
        // Part of calcReadTimeout, so raising it also lengthens the HTTP read timeout.
        this.inputParameter.put(MAXWAITFORALLEXTERALJSFILESTOLOAD, maxWaitForAllExteralJsFilesToLoad);
    }

    /**
     * @param maxWaitingTimeForCondition in ms
     * @throws JSONException 
     * 
     */
    public void addMaxWaitingTimeForCondition(int maxWaitingTimeForCondition) throws JSONException {
        // Part of calcReadTimeout, so raising it also lengthens the HTTP read timeout.
        this.inputParameter.put(MAXWAITINGTIMEFORCONDITION, maxWaitingTimeForCondition);
    }

    public void addOverHeadProcessingTime(int overHeadProcessingTime) throws JSONException {
        // Not sent to the server; it only adds to calcReadTimeout.
        this.overheadProcessingTime = overHeadProcessingTime;
    }

    public void addPageLoadingTime(int pageLoadingTime) {
        // Not sent to the server; it only adds to calcReadTimeout.
        this.pageLoadingTime = pageLoadingTime;
    }
}
