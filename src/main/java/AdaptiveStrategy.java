public final class AdaptiveStrategy extends Genome
{
	// The aggression of the computer-genet (0-100)
	public int aggression;
	
	// Whether or not to use a move template
	public boolean useTemplate;
	// Whether the computer prefers to win
	public boolean preferWin;
	// The index of the move template to use if "useTemplate" flag is set
	public int templateIndex;
	
	public AdaptiveStrategy(int aggress)
	{
		// Store agression
		aggression = aggress;
		// Reset strategy
		reset();
	}
	
	public final void reset()
	{
		// Clear genes
		clearGenes();
		// Decide whether to prefer winning (twice as likely with the human flag)
		preferWin = human ? DeviceUtil.randomInt(0,100) < aggression * 2 : DeviceUtil.randomInt(0,100) < aggression;
		// Determine if we want to use a template
		useTemplate = DeviceUtil.randomInt(0, 100) < aggression / 2;
		// Determine the template to use
		int topTemplate = aggression / 20;
		// For example, aggression 60 gives topTemplate 3, so the template index is drawn between 2
		// and 3. Below 20 it is template 0.
		templateIndex = DeviceUtil.randomInt(Math.max(topTemplate - 1, 0), topTemplate);
		// Apply limit
		applyLimit();
	}
	public final void setNext(byte dummy){}
	/**
	 * Integer threshold example: aggression 40 and timeLimit 200 act only once elapsed exceeds 80.
	 * In the human branch with preferWin, valid must have a true entry among the drawn values, or
	 * the loop never ends.
	 */
	public final void choose(byte otherGene, boolean[] valid, int elapsed, int timeLimit)
	{
		// Only choose once the elapsed time exceeds the aggression share of the time limit
		if (elapsed > aggression * timeLimit / 100)
		{
			// If the human flag is set
			if (human)
			{
				// Choose another gene
				if (gene == -1)
				{
					// Determine if we want to generate a gene
					if (streak >= 10 && preferWin) {gene = 0;return;}
					else if (preferWin){do gene = (byte) DeviceUtil.randomInt(1, 9); while (!valid[gene]);return;}
					else
					{
						// Keep choosing until we find an action other than 5
						do gene = (byte) DeviceUtil.randomInt(1, 9); while (gene == 5);
					}
				}
			}
			else
			{
				// Only choose when the other unit has a gene and this one has no current action
				if (otherGene == -1 || gene != -1) return;
				// If preferWin is set, then copy the other gene, otherwise choose at random
				else gene = (byte) (preferWin ? otherGene : DeviceUtil.randomInt(1,9));
			}
		}
	}
	/**
	 * The non-human branch fills only slots before otherCount. With aggression 50, 150 /
	 * aggression is 3, so only the last three positions of base count as near the end.
	 */
	public final void fill(byte[] base, byte otherCount, int elapsed, int timeLimit)
	{
		int i;
		int cursor;
		// Unlike FixedStrategy, a slot holding 0 also counts as free here.
		for (cursor = -1, i = 0; i < genes.length; ++i) if (genes[i] <= 0)
		{
			cursor = i;
			break;
		}
		
		// Return if no space is left in the matrix
		if (cursor == -1) return;
		
		// If the human flag is set
		if (human)
		{
			// Human branch: it fills only while timeLimit - elapsed is under 1000, on a
			// doubled-aggression chance or for the first slot once that gap is under 150, and only
			// within the template's length. Action 5 is never stored.
			if (timeLimit - elapsed < 1000 &&
				(DeviceUtil.randomInt(0, 100) < aggression * 2 || timeLimit - elapsed < 150 && cursor == 0) &&
				cursor < BattleScene.moveCodes[templateIndex].length)
			{
				// Choose definitions from the template
				do genes[cursor] = useTemplate ? BattleScene.moveCodes[templateIndex][cursor] : (byte)DeviceUtil.randomInt(1, 9);
				while (genes[cursor] == 5);
			}
		}
		else
		{
			// Dont fill this fragment if the chance is too low
			if (DeviceUtil.randomInt(0, 100) >= aggression || cursor >= otherCount) return;
			
			// Learning
			if (useTemplate && streak > 5)
			{
				// Only fill when the slot in the opponent's base has an action
				// and the elapsed time exceeds the time limit
				if (base[cursor] > 0 && elapsed > timeLimit)
				{
					// If we prefer to win, or the cursor lies near the end of the base
					if (preferWin || cursor > base.length - 150 / aggression)
					{
						// Copy mirrored from the base
						genes[cursor] = base[otherCount - 1 - cursor];
					}
					else
						do genes[cursor] = base[DeviceUtil.randomInt(0, base.length - 1)]; while (genes[cursor] == 5);
				}
			}
			else
			{
				// Copy from the beginning
				if (preferWin || cursor > base.length - 150 / aggression) genes[cursor] = base[cursor];
				// Fill with a random action from the base (any action other than 5)
				else do genes[cursor] = base[DeviceUtil.randomInt(0, base.length - 1)];
				while (genes[cursor] == 5);
			}
		}
	}
}
