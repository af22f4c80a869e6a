/*
 * Keeps the state of a featured-collections browse: the category list and its filters, the
 * selected collection, and a paged list of businesses with a carousel. The setters for the array
 * fields and the collection notify listeners through fireSessionChange, each with its own key. The
 * count and page setters and both clear methods change fields without notice. marshall and
 * unmarshall save and restore all eight fields under string keys, and CREATOR rebuilds a session
 * through the inherited readFromParcel.
 */
package com.pelnonix.android.ypmobile.data.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlobStream;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.CollectionsFilter;
import com.pelnonix.android.ypmobile.data.FeaturedCollection;
import com.pelnonix.android.ypmobile.data.Session;

public class FeaturedCollectionsSession extends Session
{
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		public FeaturedCollectionsSession createFromParcel(Parcel source)
		{
			FeaturedCollectionsSession session = new FeaturedCollectionsSession();
			session.readFromParcel(source);
			return session;
		}

		public FeaturedCollectionsSession[] newArray(int size)
		{
			return new FeaturedCollectionsSession[size];
		}
	};
	/**
	 * Array fields keep the reference they are given, so later changes made by the caller show up
	 * here.
	 */
	private FeaturedCollection[] m_categories;
	private CollectionsFilter[] m_categoryFitlers;
	private FeaturedCollection m_collection;
	private int m_totalCollections;
	private Business[] m_businesses;
	private int m_totalCount;
	private int m_currentPage;
	private FeaturedCollection[] m_carousel;

	public FeaturedCollection[] getCategories()
	{
		return m_categories;
	}

	public void setCategories(FeaturedCollection[] categories)
	{
		m_categories = categories;
		fireSessionChange("categories");
	}

	public CollectionsFilter[] getCategoryFilters()
	{
		return m_categoryFitlers;
	}

	public void setCategoryFilters(CollectionsFilter[] filters)
	{
		m_categoryFitlers = filters;
		// The event key here is "filter" while the marshall key is "filters"; listeners must match
		// on "filter".
		fireSessionChange("filter");
	}

	public FeaturedCollection getCollection()
	{
		return m_collection;
	}

	public void setCollection(FeaturedCollection col)
	{
		m_collection = col;
		fireSessionChange("collection");
	}

	public int getTotalCollections()
	{
		return m_totalCollections;
	}

	/**
	 * Stores the total collections count. Unlike the array setters, it fires no session change.
	 */
	public void getTotalCollections(int total)
	{
		m_totalCollections = total;
	}

	public Business[] getBusinesses()
	{
		return m_businesses;
	}

	public void setBusinesses(Business[] businesses)
	{
		m_businesses = businesses;
		fireSessionChange("businesses");
	}

	public int getTotalCount()
	{
		return m_totalCount;
	}

	public void setTotalCount(int totalCount)
	{
		m_totalCount = totalCount;
	}

	public int getCurrentPage()
	{
		return m_currentPage;
	}

	public void setCurrentPage(int currentPage)
	{
		m_currentPage = currentPage;
	}

	public FeaturedCollection[] getCarousel()
	{
		return m_carousel;
	}

	public void setCarousel(FeaturedCollection[] carousel)
	{
		m_carousel = carousel;
		fireSessionChange("carousel");
	}

	/**
	 * Resets the category side to empty without firing a change event and leaves the selected
	 * collection in place.
	 */
	public void clearForCollections()
	{
		m_categories = null;
		m_totalCollections = 0;
		m_categoryFitlers = null;
	}

	/**
	 * Resets business paging, so page 3 of 120 results becomes page 0 with count 0, and also drops
	 * the carousel. No event is fired, and the selected collection is kept.
	 */
	public void clearForBusinesses()
	{
		m_businesses = null;
		m_totalCount = 0;
		m_currentPage = 0;
		m_carousel = null;
	}

	// DataBlob Methods

	public byte[] marshall()
	{
		DataBlobStream out = new DataBlobStream();
		out.write("categories", m_categories);
		out.write("filters", m_categoryFitlers);
		out.write("collection", m_collection);
		out.write("totalCollections", m_totalCollections);
		out.write("businesses", m_businesses);
		out.write("totalCount", m_totalCount);
		out.write("currentPage", m_currentPage);
		out.write("carousel", m_carousel);
		return out.marshall();
	}

	public void unmarshall(byte[] data)
	{
		DataBlobStream in = new DataBlobStream(data);
		m_categories = in.readDataBlobArray("categories", FeaturedCollection.class);
		m_categoryFitlers = in.readDataBlobArray("filters", CollectionsFilter.class);
		m_collection = in.readDataBlob("collection", FeaturedCollection.class);
		m_totalCollections = in.readInt("totalCollections");
		m_businesses = in.readDataBlobArray("businesses", Business.class);
		m_totalCount = in.readInt("totalCount");
		m_currentPage = in.readInt("currentPage");
		m_carousel = in.readDataBlobArray("carousel", FeaturedCollection.class);
	}
}
