/*
 * A mutable slot for one picture and its caption; index -1 and count 0 are the starting values.
 */
package cn.gartezo.app.model;

public final class PhotoSlot {
	public AlbumPic picture;
	public String caption = "";
	public int index = -1;
	public int count = 0;
}
