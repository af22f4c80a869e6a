/*
 * Holds a tour's name, id and the ids of its panoramas in the order added; duplicates are kept and
 * getPanoramaIds returns the live list.
 */
package com.rallerex.android.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a tour.
 */
public class ESTour
{
    private String name;
    private long tourId;
    private List<Long> panoramaIds = new ArrayList<Long>();

    public void addPanoramaId(Long id)
    {
        panoramaIds.add(id);
    }

    public String getName()
    {
        return (name);
    }

    public List<Long> getPanoramaIds()
    {
        return (panoramaIds);
    }

    public long getTourId()
    {
        return (tourId);
    }

    public void setName(String name)
    {
        // Copying through new String throws NullPointerException for a null name.
        this.name = new String(name);
    }

    public void setTourId(long tourId)
    {
        this.tourId = tourId;
    }
}
