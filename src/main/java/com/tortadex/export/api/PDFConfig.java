package com.tortadex.export.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PDF settings sent to PhantomJS as {@link CustomExport#PDFCONFIG}: margin, orientation and paperformat.
 */
public class PDFConfig {
    /**
     * Paper format, e.g. "A4", "Letter"
     */
    private String paperFormat;

    /**
     * Orientation, "portrait" or "landscape"
     */
    private String orientation;

    /**
     * Margin as a CSS length, e.g. "1cm"
     */
    private String margin;

    /**
     * @param paperFormat paper format, e.g. "A4"
     * @param orientation "portrait" or "landscape"
     * @param margin margin as a CSS length, e.g. "1cm"
     */
    public PDFConfig(String paperFormat, String orientation, String margin) {
        this.paperFormat = paperFormat;
        this.orientation = orientation;
        this.margin = margin;
    }

    /**
     * @return Returns the JSONObject sent to the PhantomJs Server
     * @throws JSONException
     */
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("paperformat", this.paperFormat);
        json.put("orientation", this.orientation);
        json.put("margin", this.margin);
        return json;
    }
}
