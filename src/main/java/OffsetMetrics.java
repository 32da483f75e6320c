/**
 * Chains three offsets: four per entry of Util.rows plus 55, then plus 4, then plus 1.
 */
interface OffsetMetrics
{
	int birdBase = ((Util.rows.length << 2) + 55);

	int headerOffset = birdBase + 4;
	
	int footerOffset = headerOffset + 1;
}
