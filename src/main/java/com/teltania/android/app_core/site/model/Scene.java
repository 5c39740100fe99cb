/*
 * Holds a place record with names, address, coordinates, media links, a photo list and
 * "title:value" extras, and passes it between components as a Parcelable. setDetail splits
 * slash-separated text into a short and a long description. updateDistance and updateBearing
 * recompute distance and bearing from a given Location. splitPair and hasCategory parse the
 * colon-pair and comma-list formats that addExtra and setCategory store.
 */
package com.teltania.android.app_core.site.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

public class Scene implements Parcelable {
	private int id=0;
	private int type=0;
	private String nameCn="";
	private String nameEn="";
	private String address="";
	private String region="";
	private String category="";
	private int rating=0;
	private double latitude=0;
	private double longitude=0;
	private String thumbnailUrl="";
	private float distance;
	private boolean favorite=false;
	/**
	 * Starts at -888 until updateBearing sets it; updateBearing with a null location sets it to 0.
	 */
	private double bearing=-888;
	private String summary="";
	private String descriptionShort;
	private String descriptionLong;
	/**
	 * Both lists start empty and are replaced as a whole when a scene is unparcelled.
	 */
	private ArrayList<String> photos=new ArrayList<String>();
	private ArrayList<String> extras=new ArrayList<String>();
	private String subtitle="";
	private String url="";
	private boolean visited=false;
	private String phone="";
	private String openingHours="";
	private String website="";
	private String ticket="";
	private String videoUrl="";
	private String audioUrl="";
	private int priority=0;
	
	private boolean enabled=true;

	/**
	 * Not parcelled, so an unparcelled scene has index -1.
	 */
	int index=-1;
	
	
	/**
	 * Must read in the order writeToParcel writes. A missing url becomes an empty string, and
	 * photos and extras are each read as a count followed by that many strings.
	 */
	public static final Parcelable.Creator<Scene> CREATOR=new Parcelable.Creator<Scene>(){		
		@Override
		public Scene createFromParcel(Parcel source) {
			Scene scene=new Scene();
			scene.id=source.readInt();
			scene.type=source.readInt();
			scene.nameCn=source.readString();
			scene.nameEn=source.readString();
			scene.address=source.readString();
			scene.region=source.readString();
			scene.category=source.readString();
			scene.rating=source.readInt();
			scene.latitude=source.readDouble();
			scene.longitude=source.readDouble();
			scene.thumbnailUrl=source.readString();
			scene.distance=source.readFloat();
			scene.bearing=source.readDouble();
			scene.summary=source.readString();
			scene.descriptionShort=source.readString();
			scene.descriptionLong=source.readString();
			scene.favorite=(source.readInt()!=0);
			scene.phone=source.readString();
			scene.website=source.readString();
			scene.ticket=source.readString();
			scene.videoUrl=source.readString();
			scene.subtitle=source.readString();
			scene.audioUrl=source.readString();
			scene.openingHours=source.readString();
			scene.priority=source.readInt();
			scene.enabled=(source.readInt()!=0);
			scene.url=source.readString();
			if (scene.url==null) scene.url="";
			
			scene.visited=(source.readInt()==0?false:true);

			int photoCount=source.readInt();
			ArrayList<String> photos=new ArrayList<String>();
			for (int i=0;i<photoCount;i++){
				String photoUrl=source.readString();
				photos.add(photoUrl);
			}
			scene.photos=photos;
			
			int extraCount=source.readInt();
			ArrayList<String> extras=new ArrayList<String>();
			for (int i=0;i<extraCount;i++){
				String extra=source.readString();
				extras.add(extra);
			}
			scene.extras=extras;

			return scene;
		}

		@Override
		public Scene[] newArray(int size) {
			return new Scene[size];
		}
	};
	

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeInt(id);
		dest.writeInt(type);
		dest.writeString(nameCn);
		dest.writeString(nameEn);
		dest.writeString(address);
		dest.writeString(region);
		dest.writeString(category);
		dest.writeInt(rating);
		dest.writeDouble(this.latitude);
		dest.writeDouble(this.longitude);
		dest.writeString(thumbnailUrl);
		dest.writeFloat(distance);
		dest.writeDouble(bearing);
		
		dest.writeString(summary);
		dest.writeString(descriptionShort);
		dest.writeString(descriptionLong);
		dest.writeInt(favorite?1:0);

		dest.writeString(phone);
		dest.writeString(website);
		dest.writeString(ticket);
		dest.writeString(videoUrl);
		
		dest.writeString(subtitle);
		dest.writeString(audioUrl);
		dest.writeString(openingHours);
		dest.writeInt(this.priority);
		dest.writeInt(enabled?1:0);
		dest.writeString(this.url);
		dest.writeInt(this.visited?1:0);
		
		dest.writeInt(this.photos.size());
		for (String photo:this.photos){
			dest.writeString(photo);
		}
		dest.writeInt(this.extras.size());
		for (String extra:this.extras){
			dest.writeString(extra);
		}
	}

	
	public void setLatitude(double l) { this.latitude = l; }
	public void setLongitude(double l) { this.longitude = l; }
	public void setIndex(int i) { this.index = i; }
	public void setAddress(String s) { this.address = s; }
	public void setThumbnailUrl(String s) { this.thumbnailUrl = s; }
	public void setPhone(String s) { this.phone = s; }
	public void setType(int type) { this.type = type; }
	/**
	 * Stored as a single "title:value" string that splitPair takes apart again.
	 */
	public void addExtra(String title,String value) { this.extras.add(title + ":" + value); }
	public void setAudioUrl(String audioUrl) { this.audioUrl = audioUrl; }
	public void setOpeningHours(String openingHours) { this.openingHours = openingHours; }
	public void setWebsite(String website) { this.website = website; }
	public void addPhoto(String photoUrl) { this.photos.add(photoUrl); }
	public void setTicket(String ticket) { this.ticket = ticket; }
	public void setVideoUrl(String videoUrl) { this.videoUrl = videoUrl; }
	public String getCategory() { return this.category; }
	public void setNameCn(String nameCn) { this.nameCn = nameCn; }
	public String getRegion() { return this.region; }
	public void setNameEn(String nameEn) { this.nameEn = nameEn; }
	public String getUrl() { return this.url; }
	
	public String getSummary() { return this.summary; }
	public String getDescriptionShort() { return this.descriptionShort; }
	public String getDescriptionLong() { return this.descriptionLong; }
	public double getBearing() { return this.bearing; }
	public float getDistance() { return this.distance; }
	public int getId() { return id; }
	public String getSubtitle() { return this.subtitle; }
	public double getLatitude() { return this.latitude; }
	public double getLongitude() { return this.longitude; }
	public int getIndex() { return this.index; }
	public String getAddress() { return this.address; }
	public String getThumbnailUrl() { return this.thumbnailUrl; }
	public int getType() { return this.type; }
	public String getAudioUrl() { return this.audioUrl; }
	public String getOpeningHours() { return this.openingHours; }
	public String getTicket() { return ticket; }
	public String getNameCn() { return this.nameCn; }
	public String getNameEn() { return this.nameEn; }
	public boolean isEnabled() { return this.enabled; }
	public boolean isFavorite() { return favorite; }
	public boolean isVisited() { return this.visited; }
	public ArrayList<String> getExtras() { return this.extras; }
	public ArrayList<String> getPhotos() { return this.photos; }
	
	/**
	 * Splits at the first colon: "Phone:12:30" gives "Phone" and "12:30". A string without a colon
	 * gives an empty first part and the whole string second, and null or empty input gives two
	 * empty strings.
	 */
	public static String[] splitPair(String str) {
		String[] pair = new String[2];
		if(TextUtils.isEmpty(str)) {
			pair[0] = "";
			pair[1] = "";
			return pair;
		}
		int index = str.indexOf(':');
		if(index >= 0) {
			pair[0] = str.substring(0, index);
			pair[1] = str.substring(index+1);
		}
		else {
			pair[0] =  "";
			pair[1] =str;
		}
		return pair;
	}
	
	
	/**
	 * Splits the category on commas and compares case-insensitively, so "Park,Museum" has
	 * "museum". Entries are not trimmed, so "Park, Museum" holds " Museum" and fails the same
	 * test. An empty category or query returns false.
	 */
	public boolean hasCategory(String cat){
		if (TextUtils.isEmpty(getCategory())) return false;
		if (TextUtils.isEmpty(cat)) return false;
		String[] categories=getCategory().split(",");
		for (String s:categories){
			if (s.equalsIgnoreCase(cat)) 
				return true;
		}
		
		return false;
	}

	
	public void setCategory(String s){
		this.category=s;
	}
	
	public void setRegion(String s){
		this.region=s;
	}
	
	public void setUrl(String s){
		if (s==null) this.url="";
		else this.url=s;	
	}
	
	/**
	 * Slash-separated sections fill the descriptions: sections 0 and 1 go to the short one, joined
	 * by a newline; section 2 starts the long one, and later sections follow after newlines. A
	 * label before the first colon is dropped unless the colon is the first character. For
	 * "A:x/B:y/C:z/D:w" the short text is x and y on two lines and the long text is z and w on two
	 * lines; summary keeps the raw input.
	 */
	public void setDetail(String detail) {
		summary = detail;
		String [] sections = detail.split("/");
		int index = 0;
		descriptionShort = "";
		descriptionLong = "";
		for(String section : sections) {
			if(index > 2)
				descriptionLong += "\n";
			else if(index == 1)
				descriptionShort += "\n";
			
			int pos = section.indexOf(":");
			if(pos > 0)
				section = section.substring(pos+1);
			section = section.trim();
			
			if(index < 2)
				descriptionShort += section;
			else
				descriptionLong += section;
			index++;
		}
	}
	
	/**
	 * A null location marks the distance as unknown with -1; otherwise Location.distanceBetween
	 * gives the metres from the location to this scene's coordinates.
	 */
	public void updateDistance(Location lastLocation) {
		if (lastLocation==null){
			this.setDistance(-1);
		}
		else{
			float[] results=new float[1];
			Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(), this.getLatitude(), this.getLongitude(), results);
			this.setDistance(results[0]);
		}
	}
	
	/**
	 * Refreshes the distance too, then stores the bearing from the location to this scene in
	 * degrees east of true north. The copy constructor leaves the passed location unchanged.
	 */
	public void updateBearing(Location lastLocation) {
		updateDistance(lastLocation);
		if(lastLocation == null) {
			bearing = 0;
		}
		else {
			Location currentPositionLocation=new Location(lastLocation);
			currentPositionLocation.setLatitude(getLatitude());
			currentPositionLocation.setLongitude(getLongitude());
			bearing=lastLocation.bearingTo(currentPositionLocation);
		}
	}

	public void setDistance(float distance){
		this.distance=distance;
	}
	
	public void setEnabled(boolean b){
		this.enabled=b;
	}
	
	public void setFavorite(boolean b){
		this.favorite=b;
	}
	public void setId(int id){
		this.id=id;
	}
	
	public void setVisited(boolean b){
		this.visited=b;
	}
	
	public void setSubtitle(String subtitle){
		this.subtitle=subtitle;
	}
	@Override
	public int describeContents() {
		return 0;
	}
}
