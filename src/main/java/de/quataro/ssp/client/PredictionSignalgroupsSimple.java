/*
 * Pairs a list of simple predictions with two timestamps, all set at construction and changeable
 * through setters. equals and hashCode both cover utcTimeReceived, utcTime and the list, so two
 * instances with equal times and equal lists compare equal and hash alike.
 */
package de.quataro.ssp.client;

import de.quataro.ssp.api.PredictionSimple;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class PredictionSignalgroupsSimple implements Serializable
{

    private static final long serialVersionUID = 1L;

    private long utcTimeReceived;

    private long utcTime;

    private List<PredictionSimple> predictionSignalgroups;

    public PredictionSignalgroupsSimple(long utcTimeReceived, long utcTime,
            List<PredictionSimple> predictionSignalgroups)
    {
        super();
        this.utcTimeReceived = utcTimeReceived;
        this.utcTime = utcTime;
        this.predictionSignalgroups = predictionSignalgroups;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Requiring the exact same class, rather than using instanceof, means a subclass instance
        // never equals a base instance, which keeps equals symmetric.
        if (this.getClass() != obj.getClass())
        {
            return false;
        }
        PredictionSignalgroupsSimple other = (PredictionSignalgroupsSimple) obj;
        // The list is compared by its own equals, and two null lists count as equal.
        return new EqualsBuilder().append(this.utcTimeReceived, other.utcTimeReceived).append(
                this.utcTime, other.utcTime).append(this.predictionSignalgroups,
                other.predictionSignalgroups).isEquals();
    }

    /**
     * @return the predictionSignalgroups
     */
    public List<PredictionSimple> getPredictionSignalgroups()
    {
        return this.predictionSignalgroups;
    }

    /**
     * @return the time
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
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // HashCodeBuilder requires both seeds to be odd; each append multiplies the running total
        // by 347 before adding a field's hash, and a null list adds 0, so all-zero times with a
        // null list give 569 * 347³ truncated to int.
        return new HashCodeBuilder(569, 347).append(this.utcTimeReceived).append(this.utcTime).append(
                this.predictionSignalgroups).toHashCode();
    }

    /**
     * @param predictionSignalgroups the predictionSignalgroups to set
     */
    public void setPredictionSignalgroups(
            List<PredictionSimple> predictionSignalgroups)
    {
        // hashCode reads this field, so replacing the list while the object sits in a hash-based
        // collection leaves it under its old hash.
        this.predictionSignalgroups = predictionSignalgroups;
    }

    /**
     * @param time the time to set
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
     * {@inheritDoc}
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return ReflectionToStringBuilder.toString(this);
    }

}
