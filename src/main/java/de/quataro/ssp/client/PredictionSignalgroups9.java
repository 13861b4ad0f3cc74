/*
 * Holds one serializable bundle of signal-group predictions, lane predictions, app messages, a
 * speed limit, a timestamp and an integer value, each with a plain getter and setter. The two
 * shorter constructors delegate to the full one, filling in empty lists, the current clock time, a
 * speed limit of 13.888889f and a value of 0. No method copies or checks the lists, so callers
 * share the stored references and may mutate them. equals and hashCode are not overridden, so two
 * instances with identical contents still compare unequal.
 */
package de.quataro.ssp.client;

import de.quataro.ssp.api.PredictionLane;
import de.quataro.ssp.api.PredictionSignalgroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class PredictionSignalgroups9 implements Serializable
{

    private static final long serialVersionUID = 1L;

    /**
     * No constructor sets this, so it reads 0 until setUtcTimeReceived is called.
     */
    private long utcTimeReceived;

    private List<PredictionSignalgroup> predictionSignalgroups;

    private List<PredictionLane> predictionLanes;

    /**
     * The shorter constructors fill this from System.currentTimeMillis, so it holds milliseconds
     * since the epoch unless a caller passes another value.
     */
    private long utcTime;

    private float speedlimit;

    private List<AppMessage1> messages;

    private int value;

    /**
     * The default uses a LinkedList for the signal groups but ArrayLists for lanes and messages,
     * so positional access into getPredictionSignalgroups costs linear time here.
     */
    public PredictionSignalgroups9()
    {
        this(new LinkedList<>(), new ArrayList<>(), System.currentTimeMillis(),
                13.888889f, new ArrayList<AppMessage1>(), 0);
    }

    public PredictionSignalgroups9(List<PredictionSignalgroup> predictionSignalgroups)
    {
        this(predictionSignalgroups, new ArrayList<>(),
                System.currentTimeMillis(), 13.888889f, new ArrayList<AppMessage1>(), 0);
    }

    /**
     * Every argument is stored by reference without null checks, so a null list passed here comes
     * back as null from its getter.
     */
    public PredictionSignalgroups9(List<PredictionSignalgroup> predictionSignalgroups,
            List<PredictionLane> predictionLanes, long utcTime, float speedlimit,
            List<AppMessage1> messages, int value)
    {
        this.predictionSignalgroups = predictionSignalgroups;
        this.predictionLanes = predictionLanes;
        this.utcTime = utcTime;
        this.speedlimit = speedlimit;
        this.messages = messages;
        this.value = value;
    }

    /**
     * @return the messages
     */
    public List<AppMessage1> getMessages()
    {
        return this.messages;
    }

    /**
     * @return the predictionLanes
     */
    public List<PredictionLane> getPredictionLanes()
    {
        return this.predictionLanes;
    }

    /**
     * @return the predictionSignalgroups
     */
    public List<PredictionSignalgroup> getPredictionSignalgroups()
    {
        return this.predictionSignalgroups;
    }

    /**
     * @return the speedlimit
     */
    public float getSpeedlimit()
    {
        return this.speedlimit;
    }

    /**
     * @return the utcTime
     */
    public long getUtcTime()
    {
        return this.utcTime;
    }

    /**
     * @return the utcTimeReceived
     */
    public long getUtcTimeReceived()
    {
        return this.utcTimeReceived;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Reflects over all declared fields, so the text includes each list's own toString and
        // grows with its contents.
        return ReflectionToStringBuilder.toString(this);
    }

    /**
     * @return the value
     */
    public int getValue()
    {
        return this.value;
    }

    /**
     * @param messages the messages to set
     */
    public void setMessages(List<AppMessage1> messages)
    {
        this.messages = messages;
    }

    /**
     * @param predictionLanes the predictionLanes to set
     */
    public void setPredictionLanes(List<PredictionLane> predictionLanes)
    {
        this.predictionLanes = predictionLanes;
    }

    /**
     * @param predictionSignalgroups the predictionSignalgroups to set
     */
    public void setPredictionSignalgroups(
            List<PredictionSignalgroup> predictionSignalgroups)
    {
        this.predictionSignalgroups = predictionSignalgroups;
    }

    /**
     * @param speedlimit the speedlimit to set
     */
    public void setSpeedlimit(float speedlimit)
    {
        this.speedlimit = speedlimit;
    }

    /**
     * @param time the utcTime to set
     */
    public void setUtcTime(long time)
    {
        this.utcTime = time;
    }

    /**
     * @param utcTimeReceived the utcTimeReceived to set
     */
    public void setUtcTimeReceived(long utcTimeReceived)
    {
        this.utcTimeReceived = utcTimeReceived;
    }

    /**
     * @param value the value to set
     */
    public void setValue(int value)
    {
        this.value = value;
    }

}
