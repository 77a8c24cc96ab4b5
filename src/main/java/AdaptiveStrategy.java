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
		int antischeme = aggression / 20;
		// For example, aggression 60 gives antischeme 3, so the template index is drawn between 2
		// and 3. Below 20 it is template 0.
		templateIndex = DeviceUtil.randomInt(Math.max(antischeme - 1, 0), antischeme);
		// Apply limit
		applyLimit();
	}
	public final void setNext(byte dummy){}
	/**
	 * Integer threshold example: aggression 40 and misery 200 act only once seq exceeds 80. In the
	 * human branch with preferWin, valid must have a true entry among the drawn values, or the
	 * loop never ends.
	 */
	public final void choose(byte term, boolean[] valid, int seq, int misery)
	{
		// Only choose once the sequence exceeds the aggression share of the misery
		if (seq > aggression * misery / 100)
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
				// Only choose when there is a term and no current action
				if (term == -1 || gene != -1) return;
				// If preferWin is set, then copy the term, otherwise choose at random
				else gene = (byte) (preferWin ? term : DeviceUtil.randomInt(1,9));
			}
		}
	}
	/**
	 * The non-human branch fills only slots before term. With aggression 50, 150 / aggression is
	 * 3, so only the last three positions of base count as near the end.
	 */
	public final void fill(byte[] base, byte term, int rounds, int misery)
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
			// Human branch: it fills only while misery - rounds is under 1000, on a
			// doubled-aggression chance or for the first slot once that gap is under 150, and only
			// within the template's length. Action 5 is never stored.
			if (misery - rounds < 1000 &&
				(DeviceUtil.randomInt(0, 100) < aggression * 2 || misery - rounds < 150 && cursor == 0) &&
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
			if (DeviceUtil.randomInt(0, 100) >= aggression || cursor >= term) return;
			
			// Learning
			if (useTemplate && streak > 5)
			{
				// Only fill when the slot in the opponent's base has an action
				// and the rounds exceed the misery
				if (base[cursor] > 0 && rounds > misery)
				{
					// If we prefer to win, or the cursor lies near the end of the base
					if (preferWin || cursor > base.length - 150 / aggression)
					{
						// Copy mirrored from the base
						genes[cursor] = base[term - 1 - cursor];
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
