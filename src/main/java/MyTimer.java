/**
 * Clamps each elapsed value to 150 and returns it directly until ten values are stored, then
 * returns the mean of the last ten.
 */
public class MyTimer {
    int averageCount = 10;
    double maxFrame = 150;
    double averages[] = new double[averageCount];
    int currentCount = 0;

    double updateAverage(double elapsed) {
	int i;
	if (elapsed>maxFrame)
	    elapsed = maxFrame;
	averages[currentCount] = elapsed;
	currentCount++;
	currentCount %= averageCount;
	if (averages[averageCount-1]==0)  return elapsed;
	double ave = 0;
	for (i=0; i<averageCount; i++)
	    ave += averages[i];
	ave /= averageCount;
	return ave;
    }
}
