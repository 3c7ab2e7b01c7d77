package man.love.movie.maker.audio;

/**
 * One bundled song: an id, the display name also used for the saved file, and the asset path to
 * copy from.
 */
public class StaticData {
    public int id;
    public String audioname;
    public String audiopath;
		
	public StaticData(int id, String audioname,
			String audiopath) {
		this.id=id;
		this.audioname=audioname;
		this.audiopath=audiopath;
	}
	public int getId() {
		return id;
	}
	
	public String getAudioname() {
		return audioname;
	}
	public String getAudiopath() {
		return audiopath;
	}
}
