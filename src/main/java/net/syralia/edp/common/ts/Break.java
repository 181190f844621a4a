package net.syralia.edp.common.ts;

/**
 * A break on the transparent serial line: its level and its period multiplier.
 * Level false is mark (0), true is space (1).
 **/

public class Break
{

	private boolean level;

	private byte multiplier;


	public Break()
	{
	}


	public void setLevel( boolean level )
	{
		this.level = level;
	}


	public boolean getLevel()
	{
		return level;
	}


	public void setMultiplier( byte multiplier )
	{
		this.multiplier = multiplier;
	}


	public byte getMultiplier()
	{
		return multiplier;
	}

}
