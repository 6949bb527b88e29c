package vlwp.video.live.wallpaper.com;

/**
 * One row of the file chooser: type 0 is a directory (or the "..." parent entry), type 1 a GIF.
 */
public class ListData {
	int type;
	String name;
	long size;

	public ListData(int type, String name, long size) {
		this.type = type;
		this.name = name;
		this.size = size;
	}

	public int gettype() {
		return type;
	}

	public String getname() {
		return name;
	}

	public long getsize() {
		return size;
	}
}
