// The base class for genome collections
public abstract class Genome
{
	// The current gene (active gene)
	public byte gene;
	// Gene to use for the next "fill" operation
	public byte nextGene;
	// The human flag
	public boolean human;
	// The current and default limit of the genome
	public byte currentLimit = 20, defaultLimit = 20;
	// The genes array
	public byte[] genes = new byte[5];
	// The streak counter
	public byte streak = 0;
	// Returns the counter of the active genes in the pool
	public final byte countPositive()
	{
		// Only strictly positive genes count, so cleared slots (-1) and zeros are skipped.
		byte i, positiveCount = 0;
		// If any gene exists then add one to the counter
		for (i = 0; i < genes.length; ++i) if (genes[i] > 0) ++positiveCount;
		return positiveCount;
	}
	// Clears all the genes in the array
	public final void clearGenes()
	{ int i; for (i = 0; i < genes.length; ++i) genes[i] = -1; gene = -1; }
	// Resets the current limit to the default one
	public final void applyLimit() { currentLimit = defaultLimit; }
	// Abstract methods (for genetic-like representation support)
	public abstract void reset();
	/**
	 * Throughout, -1 marks an empty gene or slot. clearGenes sets every slot and the current gene
	 * to -1.
	 */
	public abstract void setNext(byte nextGene);
	public abstract void choose(byte otherGene, boolean[] valid, int elapsed, int timeLimit);
	public abstract void fill(byte[] base, byte otherCount, int elapsed, int timeLimit);
}
