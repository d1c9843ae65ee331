/*
 * Builds one step from its JSON node: every command is created and linked through link(), then
 * walked via next from firstCommand to sum the durations and find the last one. The first
 * command's getTimes() gives the step's marks, trimmed of a leading 0 (kept as startsAtZero) and
 * of a final value equal to the total duration. advance() moves elapsed by a signed amount, shifts
 * timeIndex across marks and hands the time to the current command, stepping to the next or
 * previous command each time one ends. getAdvanceAmount() tells the caller where the next mark or
 * bound lies.
 */
package com.cyrelor.base.command;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public final class Step
{
	private final String id;
	private final String name; // metadata
	private final long totalDuration;

	public final boolean untilAdvance;
	public final boolean startsAtZero;
	public final String nextStepId;

	private final long[] times;
	private int timeIndex; // the number of marks at or before elapsed; -1 with no marks
	private long elapsed; // ms

	private final Command first;
	private final Command last;
	private Command current;

	public Step(String stepId, JsonNode stepNode)
	{
		id = stepId;
		name = stepNode.path("name").asText();
		nextStepId = stepNode.hasNonNull("next") ? stepNode.path("next").asText() : null;

		String cmdId = stepNode.path("firstCommand").asText();
		HashMap<String, Command> cmdMap = new HashMap<String, Command>();

		Iterator<Map.Entry<String, JsonNode>> cmdIt = stepNode.path("commands").fields();

		// Deserialize all commands into a local map
		while (cmdIt.hasNext())
		{
			Map.Entry<String, JsonNode> entry = cmdIt.next();
			String commandId = entry.getKey();

			Command cmd = Command.create(commandId, entry.getValue());
			cmdMap.put(commandId, cmd);
		}

		// linkup serialized commands
		for (Command cmd : cmdMap.values())
		{
			cmd.link(cmdMap);
		}

		// determine chronologically first and last command
		first = cmdMap.get(cmdId);

		Command current = first;
		long length = current.getDuration();

		while (current.next != null)
		{
			current = current.next;
			length += current.getDuration();
		}
		this.totalDuration = length;
		this.last = current;

		current = first;

		// Only the first command is asked for times; the list it returns becomes the marks for the
		// whole step.
		LinkedList<Long> list = current.getTimes();

		int count = list.size();

		// pop a leading 0 off the chronological times list
		// store if first time is 0 in startsAtZero
		if (count > 0 && list.get(0) == 0)
		{
			list.pop();
			count--;
			startsAtZero = true;
		}
		else
		{
			startsAtZero = false;
		}

		untilAdvance = "advance".equals(stepNode.path("until").path("action").asText());

		// leave out a last value equal to totalDuration
		if (count > 0 && list.get(count - 1) == totalDuration)
		{
			count--;
		}

		times = new long[count];


		for (int i = 0; i < count; i++)
		{
			times[i] = list.get(i);
		}
	}

	public void begin(ViewController view)
	{
		current = first;
		current.rewind(view, true);

		elapsed = 0;
		timeIndex = times.length > 0 ? 0 : -1;
	}

	public void end(ViewController view)
	{
		current = last;
		current.finish(view, false);

		elapsed = totalDuration;
		timeIndex = times.length > 0 ? times.length : -1;
	}

	public boolean isFinished(boolean forward)
	{
		if (forward)
		{
			if (totalDuration <= elapsed)
			{
				return true;
			}
		}
		else if (elapsed <= 0)
		{
			return true;
		}
		return false;
	}

	public boolean advance(ViewController view, long amount, boolean forward)
	{
		if (current == null)
		{
			return false;
		}

		// elapsed takes the whole amount before any command runs, so the timeIndex check and
		// isFinished() see the new position.
		elapsed += amount;

		return advanceInternal(view, amount, forward);
	}

	private boolean advanceInternal(ViewController view, long amount, boolean forward)
	{
		if (timeIndex != -1)
		{
			if (forward)
			{
				if (timeIndex < times.length && times[timeIndex] <= elapsed)
				{
					timeIndex++;
				}
			}
			else if (timeIndex > 0 && elapsed < times[timeIndex - 1])
			{
				timeIndex--;
			}
		}

		// The command returns Long.MAX_VALUE while it is still running, otherwise the part of
		// amount it did not use.
		long delta = current.advance(view, amount, forward);

		if (delta != Long.MAX_VALUE)
		{
			if (forward)
			{
				current = current.next;
				if (current != null)
				{
					current.rewind(view, true);
				}
				else
				{
					this.end(view);
					return false;
				}
			}
			else
			{
				current = current.previous;
				if (current != null)
				{
					current.finish(view, false);
				}
				else
				{
					this.begin(view);
					return false;
				}
			}

			// Leftover time is passed on to the command just entered, unless the view has gone
			// idle.
			if (delta != 0L && !view.isIdle())
			{
				// advance recursively
				return advanceInternal(view, delta, forward);
			}
		}

		if (isFinished(forward))
		{
			return false;
		}

		return true;
	}

	/**
	 * Returns Long.MAX_VALUE when nothing stops a move of amount, else the signed distance to the
	 * first mark or bound in the way. With marks [1000, 3000], total 5000, elapsed 800 and
	 * timeIndex 0, amount 300 gives 200, the distance to 1000, while amount 100 gives
	 * Long.MAX_VALUE.
	 */
	public long getAdvanceAmount(long amount)
	{
		long total = elapsed + amount;
		long delta = Long.MAX_VALUE;

		// A bound is the stop only with no mark left before it; a mark on the way comes first.
		if (total > totalDuration && (timeIndex == -1 || timeIndex == times.length))
		{
			delta = totalDuration - elapsed;
		}
		else if (total < 0 && timeIndex <= 0)
		{
			delta = 0 - elapsed;
		}
		else if (amount > 0)
		{
			long timeDelta = (timeIndex != -1 && timeIndex != times.length) ? times[timeIndex] - elapsed : totalDuration - elapsed;
			if (timeDelta > amount)
			{
				timeDelta = Long.MAX_VALUE;
			}

			delta = timeDelta;
		}
		else
		{
			long timeDelta;

			// Example with marks [1000, 3000], elapsed 1000 and timeIndex 1: the mark at 1000 is
			// skipped so the stop is 0 and timeDelta is -1000; amount -300 returns Long.MAX_VALUE
			// while amount -1200 returns -1000.
			if (timeIndex != -1 && timeIndex != 0)
			{
				// Already sitting on a mark, reverse play stops at the mark before it, or at 0.
				int mark = times[timeIndex - 1] == elapsed ? timeIndex - 2 : timeIndex - 1;

				timeDelta = (mark >= 0 ? times[mark] : 0) - elapsed;
			}
			else
			{
				timeDelta = 0 - elapsed;
			}

			if (timeDelta >= amount)
			{
				delta = timeDelta;
			}
		}

		return delta;
	}

	/**
	 * Progress is measured within the segment between the mark behind and the mark ahead; with
	 * marks [1000, 3000], elapsed 2000 and timeIndex 1 it is 1000 / 2000 = 0.5. Sitting exactly on
	 * the mark behind gives 1, so a step stopped at a mark shows the finished segment.
	 */
	public float getProgress()
	{
		float progress;

		if (timeIndex == -1)
		{
			progress = elapsed / (float) totalDuration;
		}
		else if (timeIndex == times.length)
		{
			long relativeDuration = totalDuration - times[timeIndex - 1];
			long relativeElapsed = elapsed - times[timeIndex - 1];

			progress = (relativeElapsed != 0) ? relativeElapsed / (float) relativeDuration : 1;
		}
		else if (timeIndex == 0)
		{
			progress = times[0] != elapsed ? elapsed / (float) times[0] : 1;
		}
		else
		{
			float relativeDuration = (float) times[timeIndex] - times[timeIndex - 1];
			long relativeElapsed = elapsed - times[timeIndex - 1];

			progress = relativeElapsed != 0 ? relativeElapsed / relativeDuration : 1;
		}

		return progress;
	}

}
