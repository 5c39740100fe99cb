/*
 * Holds a city record and passes it between components as a Parcelable, with most fields
 * defaulting to empty strings, 0 or -1. matchRank scores how well a search string matches the
 * name, pinyin keywords, cnName and subtitle keywords, where lower ranks are better. hasLocalFile,
 * isMapDownloaded and isExpired derive state from the stored path, map URL and timestamps. equals
 * and hashCode both use id and name.
 */
package com.teltania.android.app_core.site.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.teltania.android.app_core.util.Crypto;

public class City implements Parcelable {
	String name;
	
	String description="";
	float score;
	
	int timezone=-1;
	String provinceName="";
	int version=0;
	
	private int id=0;
	private int scope=0;
	private String cnName="";
	private String englishName="";
	
	double latitude;
	double longitude;
	
	String pinyin="";
	int sortOrder=0;
	
	int type;
	String subtitle="";
	String country="";
	String photoUrl="";
	long updateTime=0;
	long cacheTime=0;
	String mapUrl="";
	
	int flag=0;
	String localPath="";
	boolean selected=false;
	
	int position=-1;
	boolean enabled=true;

	
	public String getName() { return this.name; }
	public float getScore() { return this.score; }

	/** Metres from the last location, set by the city search; -1 when unknown. Not parcelled. */
	float distance=-1;
	public float getDistance() { return this.distance; }
	public void setDistance(float distance) { this.distance=distance; }

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding or moving a field in one
	 * method without the other shifts every later value. Score, position and distance are not
	 * written, so an unparcelled city has score 0, position -1 and distance -1.
	 */
	public static final Parcelable.Creator<City> CREATOR=new Parcelable.Creator<City>(){		
		@Override
		public City createFromParcel(Parcel source) {
			City city=new City();
			city.name=source.readString();
			city.latitude=source.readDouble();
			city.longitude=source.readDouble();
			city.timezone=source.readInt();
			city.provinceName=source.readString();
			city.version=source.readInt();
			city.id=source.readInt();
			city.scope=source.readInt();
			city.cnName=source.readString();
			city.englishName=source.readString();
			city.type=source.readInt();
			int selected=source.readInt();
			// Booleans travel as ints, with 1 meaning true.
			city.selected=(selected==1);
			city.mapUrl=source.readString();
			city.subtitle=source.readString();
			city.pinyin=source.readString();
			city.sortOrder=source.readInt();
			city.country=source.readString();
			city.photoUrl=source.readString();
			city.description=source.readString();
			city.updateTime=source.readLong();
			city.cacheTime=source.readLong();
			city.flag=source.readInt();
			city.localPath=source.readString();
			city.enabled= (source.readInt() ==1)?true:false;
			return city;
		}
		
		@Override
		public City[] newArray(int size) {
			return new City[size];
		}
	};
	
	public boolean isDownloaded(){
		return isMapDownloaded();
	}
	
	/**
	 * Returns -1 for an empty query or no match; otherwise smaller ranks are better matches. The
	 * name is tried as exact (1), prefix (2), substring (3), then as contained in the query (4).
	 * Next, each comma-separated pinyin keyword is tried as a prefix, scoring 5 for the first
	 * keyword, 6 for the second and so on. Then comes an exact cnName (1001), then each exact
	 * subtitle keyword from 1002. For pinyin "beijing,bj", the query "BJ" lowercases to "bj" and
	 * returns 6.
	 */
	public int matchRank(String compareTo) {
		if (TextUtils.isEmpty(compareTo)) return -1;
		
		String compare=compareTo.toLowerCase();
		String level0Key=this.getName().toLowerCase();
		String level1Key=(getPinyin()!=null)?getPinyin().toLowerCase():"";
		String level2Key=(getCnName()!=null)?getCnName().toLowerCase():"";
		String level3Key=(getSubtitle()!=null)?getSubtitle().toLowerCase():"";
		
		if (level0Key.equals(compare)) return 1;//完全匹配
		int index=level0Key.indexOf(compare);
		if (index>=0) {
			if (index==0) return 2;
			return 3;
		}
		
		index=compare.indexOf(level0Key);
		if (index>=0) return 4;
		
		// An empty pinyin splits into one empty keyword, which cannot start with a non-empty
		// query, so it only advances the rank.
		String[] keywords=level1Key.split(",");
		int count=keywords.length;
		int rank=5;
		for (int i=0;i<count;i++){
			if (keywords[i].indexOf(compare)==0) return rank;
			rank++;
		}
		
		if (level2Key.equals(compare)) return 1001;
		rank=1002;
		keywords=level3Key.split(",");
		count=keywords.length;
		for (int i=0;i<count;i++){
			if (keywords[i].equals(compare)) return rank;
			rank++;
		}
		
		return -1;
	}
	
	public City() {
	}
	
	/**
	 * Null paths are stored as empty strings, as setCnName, setEnglishName and setMapUrl also do
	 * for their fields.
	 */
	public void setLocalPath(String s){
		if (s==null) localPath="";
		else localPath=s;
	}
	public void setSortOrder(int i){ this.sortOrder=i; }
	public void setLatitude(double latitude){ this.latitude=latitude; }
	public void setLongitude(double longitude){ this.longitude=longitude; }
	public void setCountry(String country){this.country=country;}
	public void setScope(int i){ this.scope=i; }
	public void setType(int i){this.type=i;}
	
	public void setCnName(String s){
		this.cnName=(s==null)?"":s;
	}
	
	public void setEnglishName(String s){
		this.englishName=(s==null)?"":s;
	}
	
	public void setId(int id){
		this.id=id;
	}
	
	public void setEnabled(boolean enabled){
		this.enabled=enabled;
	}
	
	public int getId() {
		return id;
	}
	
	public void setPhotoUrl(String photoUrl){
		this.photoUrl=photoUrl;
	}
	public void setUpdateTime(long updateTime){
		this.updateTime=updateTime;
	}
	public void setCacheTime(long cacheTime){
		this.cacheTime=cacheTime;
	}
	
	public void setScore(float score){
		this.score=score;
	}
	
	public void setSubtitle(String subtitle){
		this.subtitle=subtitle;
	}
	
	public void setMapUrl(String mapUrl){
		if (mapUrl==null) this.mapUrl="";
		else this.mapUrl=mapUrl;
	}
	public void setFlag(int flag){
		this.flag=flag;
	}
	
	public void setSelected(boolean selected){
		this.selected=selected;
	}
	public void setPosition(int position){
		this.position=position;
	}
	
	public void setDescription(String description){
		this.description=description;
	}
	
	public void setPinyin(String pinyin){
		this.pinyin=pinyin;
	}
	
	public void setName(String name){
		this.name=name;
	}
	
	/**
	 * True only when localPath equals the key Crypto.localPathKey builds from the name and flag,
	 * so changing either one after the path is stored makes this false.
	 */
	public boolean hasLocalFile(){
		if (TextUtils.isEmpty(localPath)) return false;
		if (localPath.equals(Crypto.localPathKey(this.getName(), this.getFlag())))
			return true;
		else
			return false;
	}
	
	public String getPhotoUrl(){
		return photoUrl;
	}
	
	/**
	 * Follows the same rule as hasLocalFile, comparing mapUrl against Crypto.mapKey of the name;
	 * isDownloaded returns this result.
	 */
	public boolean isMapDownloaded(){
		if (TextUtils.isEmpty(mapUrl)) return false;
		if (mapUrl.equals(Crypto.mapKey(this.getName())))
			return true;
		else
			return false;
	}
	
	public long getUpdateTime(){
		return this.updateTime;
	}

	public long getCacheTime(){
		return this.cacheTime;
	}
	
	public String getEnglishName(){
		return this.englishName;
	}
	
	public int getScope(){
		return this.scope;
	}
	
	public String getSubtitle(){
		return this.subtitle;
	}
	
	public String getCnName(){
		return this.cnName;
	}
	public int getType(){
		return this.type;
	}
	
	public String getCountry(){
		return this.country;
	}
	
	public double getLatitude(){
		return this.latitude;
	}
	
	public double getLongitude(){
		return this.longitude;
	}
	
	public int getSortOrder(){
		return this.sortOrder;
	}
	
	public int getFlag(){
		return this.flag;
	}
	
	public String getLocalPath(){
		return this.localPath;
	}
	
	public int getPosition(){
		return this.position;
	}

	
	public String getDescription(){
		return this.description;
	}
	
	public String getPinyin(){
		return this.pinyin;
	}
	

	
	public void setIgnored(boolean ignored){
	}
	
	@Override
	public String toString(){
		return Integer.toString(this.getId()) + ":" + this.getName();
	}

	
	@Override
	public boolean equals(Object obj){
		// Two cities are equal when both id and name match; hashCode combines the same two values,
		// so equal cities hash alike.
		if (obj instanceof City == false) return false;
    	City city=(City)obj;

    	if (city==null) return false;
    	
    	boolean match=(city.getId()==this.getId()) && (city.getName().equals(this.getName()));
    	return match;
	}
	
	@Override
	public int hashCode(){
		// For id 3 and a null name the hash is 93.
		return 31*getId() + ((getName()==null)?0:getName().hashCode());
	}
	
	public boolean isEnabled(){
		return this.enabled;
	}

	/**
	 * A city with no photo URL always counts as expired. Otherwise it expires once the clock
	 * passes updateTime plus cacheTime, so updateTime 1000 and cacheTime 500 expire after
	 * millisecond 1500.
	 */
	public boolean isExpired(){
		if (TextUtils.isEmpty(getPhotoUrl())) return true;
		return System.currentTimeMillis()>(getUpdateTime()+getCacheTime());
	}


	@Override
	public int describeContents() {
		return 0;
	}


	/**
	 * The write order is the read order in CREATOR. Timezone, provinceName and version travel in
	 * the parcel, though no accessor here exposes them.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(name);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeInt(timezone);
		dest.writeString(provinceName);
		dest.writeInt(version);
		dest.writeInt(id);
		dest.writeInt(scope);
		dest.writeString(cnName);
		dest.writeString(englishName);
		dest.writeInt(type);
		dest.writeInt(selected?1:0);
		dest.writeString(mapUrl);
		
		dest.writeString(subtitle);
		dest.writeString(pinyin);
		dest.writeInt(sortOrder);
		dest.writeString(country);
		dest.writeString(photoUrl);
		
		dest.writeString(this.description);
		dest.writeLong(this.updateTime);
		dest.writeLong(this.cacheTime);
		dest.writeInt(this.flag);
		dest.writeString(this.localPath);
		dest.writeInt(enabled?1:0);
	}
}
