/*
 * Request body recording a click for a device and an item id, with optional location and screen
 * details added through setters before Jackson serializes it.
 */
package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonProperty;

public class BeamClick {
    /**
     * Only deviceId and id are set here; latitude and longitude stay 0.0 and the two String fields
     * null until their setters run.
     */
    public BeamClick(String deviceid, long id) {
        this.deviceId = deviceid;
        this.id = id;
    }

    @JsonProperty
    protected String deviceId;

    @JsonProperty
    protected long id;

    @JsonProperty
    protected double latitude;

    @JsonProperty
    protected double longitude;

    @JsonProperty
    protected String schermlocatie;

    @JsonProperty
    protected String kaartnummertype;


    public void setGPSLocation(double latitude, double longitude) {
        this.latitude  = latitude;
        this.longitude = longitude;
    }

    public void setScreenLocation(String schermlocatie) {
        this.schermlocatie = schermlocatie;
    }


    public void setCardNumberType( String kaartnummertype ) {
        this.kaartnummertype = kaartnummertype;
    }

}
