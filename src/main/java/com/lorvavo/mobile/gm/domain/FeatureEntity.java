/*
 * Plain holder for one feature's attributes, built from a map whose uppercase keys name each
 * attribute. It is neither a database entity nor a BaseEntity, so it has no toJson. The map
 * constructor converts each entry to a field, using empty strings and zeros for absent keys; label
 * and the user coordinates are set only through setters.
 */
package com.lorvavo.mobile.gm.domain;

import java.util.Map;

public class FeatureEntity {
	/**
	 * Never filled from the map; null until setLabel is called.
	 */
	private String label;
	private String county;
	private String towns;
	private String village;
	private int community;
    private String number;
	private double lng;
	private double lat;
	private int epidemic;
    private int deathNum;
    private String land;
    private double area;
    private String smallPlaces;
    private String treeName;
    private long fId;
    private int id;
	/**
	 * Not set by the map constructor; stays 0.0 until setLngUser is called.
	 */
	private double lngUser;
	private double latUser;
    private String lgyss;
    private String lz;
    private String sheng;/*省*/
	private String xzqf;/*行政区划*/
	private int witherNum;/*口述株数*/

	public FeatureEntity() {
	}

	/**
	 * Most entries are cast to the exact type the conversion expects, so a value of another boxed
	 * type throws ClassCastException. Only the String.valueOf and toString-based entries accept
	 * any type.
	 */
	public FeatureEntity(Map<String , Object> features){
		fId = features.get("FID") == null ? 0l: (Long) features.get("FID");
		// ID arrives as a Double and is truncated, so 12.9 becomes 12.
		id = features.get("ID") == null ? 0: (int) ((Double) features.get("ID")).doubleValue();
    	lgyss= features.get("LGYSS") == null ? "": String.valueOf(features.get("LGYSS"));
		lz = features.get("LZ") == null ? "" : String.valueOf(features.get("LZ"));
		county = features.get("XIAN") == null ? "" : String.valueOf(features.get("XIAN"));
		towns = features.get("XIANG") == null ? "" : String.valueOf(features.get("XIANG"));
		village = features.get("CUN") == null ?  "" : String.valueOf(features.get("CUN"));
		// SHE is parsed from its string form: "3" or an Integer 3 gives 3, but a Double 3.0 gives
		// "3.0" and parseInt throws NumberFormatException.
		community = features.get("SHE") == null? 0 : Integer.parseInt(String.valueOf(features.get("SHE")));
		number = features.get("XBH") == null ?  "" : String.valueOf(features.get("XBH"));
		land = features.get("DL") == null ? "" : String.valueOf(features.get("DL"));
		area = features.get("MJ") == null? 0.0: (Double) features.get("MJ");
		smallPlaces = features.get("XDM") == null ? "" : String.valueOf(features.get("XDM"));
		treeName = features.get("YSSZ") == null ? "" : String.valueOf(features.get("YSSZ"));

		// BSZS and KSZS must be Integer objects; the cast unboxes them, and a Long or Double
		// fails.
		deathNum = features.get("BSZS") == null ? 0 : (int) features.get("BSZS");
		epidemic = features.get("SFYQXB") == null ? 0 : Integer.parseInt(features.get("SFYQXB").toString());
		// SHENG and XZQH are cast to String, unlike the other text entries that go through
		// String.valueOf, so a numeric value there throws.
		sheng = features.get("SHENG") == null ? "" : (String) features.get("SHENG");
		// X and Y must be Double values; an absent one leaves the coordinate at 0.0.
		lng = features.get("X") == null ? 0.0 : ((Double) features.get("X"));
		lat = features.get("Y") == null ? 0.0 : (Double) features.get("Y");
		xzqf = features.get("XZQH") == null ? "" : (String)features.get("XZQH");
		witherNum = features.get("KSZS") != null ? (int) features.get("KSZS") :0;
	}
	
	/**
	 * The FID value, 0 when the map had no FID entry.
	 */
	public long getfId() {
		return fId;
	}

	public void setfId(long fId) {
		this.fId = fId;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getCounty() {
		return county;
	}

	public void setCounty(String county) {
		this.county = county;
	}

	public String getTowns() {
		return towns;
	}

	public void setTowns(String towns) {
		this.towns = towns;
	}

	public String getVillage() {
		return village;
	}

	public void setVillage(String village) {
		this.village = village;
	}

	public int getCommunity() {
		return community;
	}

	public void setCommunity(int community) {
		this.community = community;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public double getLng() {
		return lng;
	}
	public void setLng(double lng) {
		this.lng = lng;
	}
	public double getLat() {
		return lat;
	}
	public void setLat(double lat) {
		this.lat = lat;
	}
    public int getEpidemic() {
        return epidemic;
    }
    public void setEpidemic(int epidemic) {
        this.epidemic = epidemic;
    }
    public int getDeathNum() {
        return deathNum;
    }
    public void setDeathNum(int deathNum) {
        this.deathNum = deathNum;
    }

    public String getLand() {
        return land;
    }

    public void setLand(String land) {
        this.land = land;
    }

    public double getArea() {
        return area;
    }

    public void setArea(double area) {
        this.area = area;
    }

    public String getSmallPlaces() {
        return smallPlaces;
    }

    public void setSmallPlaces(String smallPlaces) {
        this.smallPlaces = smallPlaces;
    }

    public String getTreeName() {
        return treeName;
    }

    public void setTreeName(String treeName) {
        this.treeName = treeName;
    }

	public double getLngUser() {
		return lngUser;
	}

	public void setLngUser(double lngUser) {
		this.lngUser = lngUser;
	}

	public double getLatUser() {
		return latUser;
	}

	public void setLatUser(double latUser) {
		this.latUser = latUser;
	}

	public String getLgyss() {
		return lgyss;
	}

	public void setLgyss(String lgyss) {
		this.lgyss = lgyss;
	}

	public String getLz() {
		return lz;
	}

	public void setLz(String lz) {
		this.lz = lz;
	}

	public String getSheng() {
		return sheng;
	}

	public void setSheng(String sheng) {
		this.sheng = sheng;
	}

	public String getXzqf() {
		return xzqf;
	}

	public void setXzqf(String xzqf) {
		this.xzqf = xzqf;
	}

	public int getWitherNum() {
		return witherNum;
	}

	public void setWitherNum(int witherNum) {
		this.witherNum = witherNum;
	}
}
