/*
 * Runs RummyClient's main in this process with Param as its only argument, then returns 1.
 */
import java.io.IOException;

final public class JavaProcess{
    private JavaProcess(){
    }
    public static int exec(Class caller, String Param) throws IOException, InterruptedException{
	String Params[] = new String[1];
	Params[0] = Param;
	RummyClient.main(Params);
	return 1;
    }
}
