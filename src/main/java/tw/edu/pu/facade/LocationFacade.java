/*
 * Stateless geographic helpers. One gives the great-circle distance in kilometres by the haversine
 * formula on a mean Earth radius. The other gives a compass bearing between two points, built on
 * that distance.
 */
package tw.edu.pu.facade;

import android.location.Location;

import java.util.Map;

public class LocationFacade {
	
	public static final int ANGLE_TYPE_RAD = 0;
	public static final int ANGLE_TYPE_DEG = 1; 
	
	private static final double HALF_PI = Math.PI / 2d;
	private static final double EARTH_RAD_KM = 6371.009;
	
	private static LocationFacade instance;
	
	public static LocationFacade getInstance() {
		if(instance==null){
			instance = new LocationFacade();
			
		}
		return instance;
	}
	
	public double getDistanceKM(Location startLocation, Location endLocation){
		return getDistanceKM(startLocation.getLatitude(), startLocation.getLongitude(), endLocation.getLatitude(), endLocation.getLongitude());
		
	}
	
	/**
	 * Worked example: one degree of latitude gives dLat 0.017453 rad, a about 0.00007615 and c
	 * about 0.017453, so the result is about 111.19 km.
	 */
	public double getDistanceKM(double latitudeBegin, double longitudeBegin, double latitudeEnd, double longitudeEnd){
		double dLat = Math.toRadians(latitudeEnd - latitudeBegin);
		double dLng = Math.toRadians(longitudeEnd - longitudeBegin);
		double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
		        Math.cos(Math.toRadians(latitudeBegin)) * Math.cos(Math.toRadians(latitudeEnd)) *
		        Math.sin(dLng/2) * Math.sin(dLng/2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		return EARTH_RAD_KM * c;
	}
	
	public double getAngleOfTwoLocation(double latitudeBegin, double longitudeBegin, double latitudeEnd, double longitudeEnd, int angleType){
		return getAngleOfTwoLocation(latitudeBegin, longitudeBegin, latitudeEnd, longitudeEnd, angleType, null);
	}
	
	/**
	 * The bearing runs clockwise from north. sideB is the pure north-south leg along the start
	 * meridian, and acos(sideB/sideA) is the angle away from that meridian. The quadrant tests
	 * then move it into the range 0 to 2π. For a point due south, sideB equals sideA, so acos is
	 * 0, and the south-east branch gives π, which is 180 degrees.
	 */
	public double getAngleOfTwoLocation(double latitudeBegin, double longitudeBegin, double latitudeEnd, double longitudeEnd, int angleType, Map infoMap){
		double distance = getDistanceKM(latitudeBegin, longitudeBegin, latitudeEnd, longitudeEnd);
		double sideA = distance;
		double sideB = getDistanceKM(latitudeBegin, longitudeBegin, latitudeEnd, longitudeBegin);
		
		// The same place (distance 0) has no bearing: it is taken as north, not 0/0.
		double acos = sideA == 0 ? 0 : Math.acos(sideB/sideA);
		
		boolean isRight = (longitudeEnd-longitudeBegin)>=0;
		boolean isTop =  (latitudeEnd-latitudeBegin)>=0;
		
		if(isTop&&isRight){
			
		}else if(!isTop&&isRight){
			acos = Math.PI - acos;
			
		}else if(!isTop&&!isRight){
			acos = Math.PI + acos;
			
		}else if(isTop&&!isRight){
			acos = 2d*Math.PI - acos;
			
		}
		
		// The map gets the straight distance in kilometres, stored under "distance".
		if(infoMap!=null){
			infoMap.put("distance", distance);
			
		}
		
		switch (angleType) {
		case ANGLE_TYPE_RAD:
			return acos;
		case ANGLE_TYPE_DEG:
			return Math.toDegrees(acos);
		default:
			throw new RuntimeException("不是合法的type");
			
		}
	}


	
}
