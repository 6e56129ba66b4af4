/**
 * Game classes implement both halves of the initial-information exchange.
 */
public interface Sendable {

	// for sending initial game information
	public void sendInitial();

	// for receiving initial game information
	public void getInitial();
}
