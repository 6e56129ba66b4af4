import java.io.IOException;

public interface HasLog
{
	/**
	 * Returns the log kept under name.
	 */
	public String getLog(String name) throws IOException;
	/**
	 * Another player has been added.
	 * @param j The player number.
	 * @param name The name of the player.
	 */
	public void nameAdded(int j, String name);
}
