package com.zalmevik.cloud.space.local.utils.data;

class SmallItem {
  // Holds an item's path together with its location and date
  Path path;
  double lat, lng;
  long dateInMs;
}
