/*
 * A zero-length command that changes nothing on rewind or finish and hands the whole amount
 * straight back, so it ends at once; its only other effect is to put a 0 mark ahead of the times
 * the base class returns.
 */
package com.cyrelor.base.command;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedList;

public final class PauseCommand extends Command
{
	public PauseCommand(String id, JsonNode cmdNode)
	{
		super(id, cmdNode);

	}

	@Override
	public long getDuration()
	{
		return 0;
	}

	@Override
	protected void rewind(ViewController view, boolean forward)
	{}

	@Override
	protected void finish(ViewController view, boolean forward)
	{}

	@Override
	public long advance(ViewController view, long amount, boolean forward)
	{
		return amount;
	}

	@Override
	public LinkedList<Long> getTimes()
	{
		LinkedList<Long> times = new LinkedList<Long>();
		times.add(0L);
		times.addAll(super.getTimes());

		return times;
	}

}
