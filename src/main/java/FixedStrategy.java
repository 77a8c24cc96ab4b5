/**
 * Plays only the gene supplied through setNext. It never picks one itself.
 */
public final class FixedStrategy extends Genome
{
	public FixedStrategy()
	{
		// Clear the genes array
		clearGenes();
		// Clear the next action
		nextGene = -1;
	}
	
	public final void reset()
	{
		// Clear the next action
		nextGene = -1;
		// Clear the genes array
		clearGenes();
		// Apply the limit
		applyLimit();
	}
	
	public final void setNext(byte nextGene)
	{
		this.nextGene = nextGene;
	}
	
	/**
	 * A gene already chosen is kept until it is reset to -1. A non-human genome adopts nextGene
	 * only when the other unit has a gene (not -1).
	 */
	public final void choose(byte otherGene, boolean[] valid, int elapsed, int timeLimit)
	{
		// If the genet is human
		if (human)
		{
			// Set the current action to the new one
			if (gene == -1 && nextGene != -1) gene = nextGene;
		}
		else if (gene == -1 && nextGene != -1 && otherGene != -1)
		{
			// Set the action to the new one
			gene = nextGene;
		}
	}
	
	public final void fill(byte[] base, byte otherCount, int elapsed, int timeLimit)
	{
		int i;
		int cursor;
		// The first slot still at -1 is free. When every slot is filled, nothing is written.
		for (cursor = -1, i = 0; i < genes.length; ++i) if (genes[i] == -1)
		{
			cursor = i;
			break;
		}
		
		if (cursor != -1) genes[cursor] = nextGene;
		return;
	}
}
