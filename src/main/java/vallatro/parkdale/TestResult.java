/*
 * Carries one test update: percent done, byte speeds and tested storage.
 */
package vallatro.parkdale;

class TestResult
{
	Integer percent;
	long readSpeed;
	long writeSpeed;
	AndroidStorage androidStorage;
}
