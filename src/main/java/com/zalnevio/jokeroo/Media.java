/*
 * Value object for a media item, passed between components as a Parcelable. writeToParcel and the
 * Parcel constructor must handle the same fields in the same order with the same types. A field
 * added to one and not the other shifts every later read. getFileSize reports the size of the
 * local file at filePath in a form fit to show the user.
 */
package com.zalnevio.jokeroo;

import java.io.File;
import java.util.ArrayList;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One media item (video or picture) as read from the feeds, or as prepared for an upload.
 */
public class Media implements Parcelable {
	private int mediaID;
	private int mediaType;
	private String accessKey;
	private String title;
	private String description;
	private String user;
	private String pageURL;
	private String pubDate;
	private String thumbnailURL;
	private String mediaURL;
	private String tags;
	private String apiKey;
	private int siteId;
	private int sectionFront;
	private int jokarooStatus;
	private String dateTime;
	private String youtubeId;
	private String filePath;
	private int priceType;
	private float contentPrice;
	private String preparationTime;
	private String preparationUnit;
	/**
	 * ingredients and directions are assigned only here, so they are never null. readStringList
	 * can fill them in place, and writeStringList always writes a list.
	 */
	private ArrayList<String> ingredients = new ArrayList<String>();
	private ArrayList<String> directions = new ArrayList<String>();

	public Media() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes. readString returns null where null was
	 * written, so unset strings survive the round trip.
	 */
	private Media(Parcel in) {
		mediaID = in.readInt();
		mediaType = in.readInt();
		accessKey = in.readString();
		title = in.readString();
		description = in.readString();
		user = in.readString();
		pageURL = in.readString();
		pubDate = in.readString();
		thumbnailURL = in.readString();
		mediaURL = in.readString();
		tags = in.readString();
		apiKey = in.readString();
		siteId = in.readInt();
		sectionFront = in.readInt();
		jokarooStatus = in.readInt();
		dateTime = in.readString();
		youtubeId = in.readString();
		filePath = in.readString();
		priceType = in.readInt();
		contentPrice = in.readFloat();
		preparationTime = in.readString();
		preparationUnit = in.readString();
		// readStringList fills the existing list object with the written entries.
		in.readStringList(ingredients);
		in.readStringList(directions);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mediaID);
		dest.writeInt(mediaType);
		dest.writeString(accessKey);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(user);
		dest.writeString(pageURL);
		dest.writeString(pubDate);
		dest.writeString(thumbnailURL);
		dest.writeString(mediaURL);
		dest.writeString(tags);
		dest.writeString(apiKey);
		dest.writeInt(siteId);
		dest.writeInt(sectionFront);
		dest.writeInt(jokarooStatus);
		dest.writeString(dateTime);
		dest.writeString(youtubeId);
		dest.writeString(filePath);
		dest.writeInt(priceType);
		dest.writeFloat(contentPrice);
		dest.writeString(preparationTime);
		dest.writeString(preparationUnit);
		dest.writeStringList(ingredients);
		dest.writeStringList(directions);
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
		return 0;
	}

	/**
	 * The Parcelable contract looks up this public static CREATOR field to rebuild single
	 * instances and typed arrays.
	 */
	public static final Parcelable.Creator<Media> CREATOR = new Parcelable.Creator<Media>() {
		public Media createFromParcel(Parcel in) {
			return new Media(in);
		}

		public Media[] newArray(int size) {
			return new Media[size];
		}
	};

	public int getMediaID() { return mediaID; }
	public void setMediaID(int mediaID) { this.mediaID = mediaID; }
	public int getMediaType() { return mediaType; }
	public void setMediaType(int mediaType) { this.mediaType = mediaType; }
	public String getAccessKey() { return accessKey; }
	public void setAccessKey(String accessKey) { this.accessKey = accessKey; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public void setUser(String user) { this.user = user; }
	public String getPageURL() { return pageURL; }
	public void setPageURL(String pageURL) { this.pageURL = pageURL; }
	public void setPubDate(String pubDate) { this.pubDate = pubDate; }
	public String getThumbnailURL() { return thumbnailURL; }
	public void setThumbnailURL(String thumbnailURL) { this.thumbnailURL = thumbnailURL; }
	public String getMediaURL() { return mediaURL; }
	public void setMediaURL(String mediaURL) { this.mediaURL = mediaURL; }
	public String getTags() { return tags; }
	public void setTags(String tags) { this.tags = tags; }
	public String getApiKey() { return apiKey; }
	public void setApiKey(String apiKey) { this.apiKey = apiKey; }
	public int getSiteId() { return siteId; }
	public void setSiteId(int siteId) { this.siteId = siteId; }
	public int getSectionFront() { return sectionFront; }
	public void setSectionFront(int sectionFront) { this.sectionFront = sectionFront; }
	public int getJokarooStatus() { return jokarooStatus; }
	public void setJokarooStatus(int jokarooStatus) { this.jokarooStatus = jokarooStatus; }
	public String getDateTime() { return dateTime; }
	public void setDateTime(String dateTime) { this.dateTime = dateTime; }
	public String getYoutubeId() { return youtubeId; }
	public void setYoutubeId(String youtubeId) { this.youtubeId = youtubeId; }
	public String getFilePath() { return filePath; }
	public void setFilePath(String filePath) { this.filePath = filePath; }
	public int getPriceType() { return priceType; }
	public void setPriceType(int priceType) { this.priceType = priceType; }
	public float getContentPrice() { return contentPrice; }
	public void setContentPrice(float contentPrice) { this.contentPrice = contentPrice; }
	public String getPreparationTime() { return preparationTime; }
	public String getPreparationUnit() { return preparationUnit; }
	public ArrayList<String> getIngredients() { return ingredients; }
	public ArrayList<String> getDirections() { return directions; }

	/** Size of the file at filePath as shown to the user, e.g. "1.5 MB". */
	public String getFileSize() {
		// A null path counts as 0 bytes, and File.length also returns 0 for a missing file, so
		// both show as "0.0 KB".
		long bytes = (filePath == null) ? 0 : new File(filePath).length();
		// Sizes below 1 MB are shown in KB: 512000 bytes gives "500.0 KB", while 1572864 bytes
		// gives "1.5 MB". String.format uses the default locale, so the decimal mark may be a
		// comma.
		if (bytes < 1024 * 1024)
			return String.format("%.1f KB", bytes / 1024f);
		return String.format("%.1f MB", bytes / (1024f * 1024f));
	}
}
