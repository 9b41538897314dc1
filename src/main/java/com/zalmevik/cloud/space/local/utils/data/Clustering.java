/*
 * Abstract grouping of a media set's paths into named clusters, each addressed by index.
 */
package com.zalmevik.cloud.space.local.utils.data;

import java.util.ArrayList;

public abstract class Clustering
{
    public abstract void run(MediaSet baseSet);
    public abstract String getClusterName(int index);
    public abstract ArrayList<Path> getCluster(int index);
    public abstract int getNumberOfClusters();
}
