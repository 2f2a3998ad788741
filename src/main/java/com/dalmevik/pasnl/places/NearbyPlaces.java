/*
 * Holds the query position and radius for a nearby-venue lookup. The setters return this so calls
 * chain, and getFourSquare creates the Foursquare subclass, whose fetch methods read these fields.
 */
package com.dalmevik.pasnl.places;

public abstract class NearbyPlaces {
    public static final int DEFAULT_RADIUS = 100;

    protected int radius = DEFAULT_RADIUS;

    protected double lat;
    protected double lon;

    public NearbyPlaces setLocation(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
        return this;
    }

    public NearbyPlaces setRadius(int radius) {
        this.radius = radius;
        return this;
    }

    public static FourSquarePlaces getFourSquare() {
        return new FourSquarePlaces();
    }

    public abstract String[] fetch();

    public abstract String[] fetch(String query);
}
