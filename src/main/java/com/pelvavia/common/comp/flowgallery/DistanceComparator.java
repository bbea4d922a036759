package com.pelvavia.common.comp.flowgallery;

import java.util.Comparator;

class DistanceComparator implements Comparator<FlowGalleryItem> {
	
	final FlowGallery gallery;
	
	DistanceComparator(FlowGallery gallery) {
		this.gallery = gallery;
	}
	
	@Override
	public int compare(FlowGalleryItem a, FlowGalleryItem b) {
		// Items farther from 90 degrees sort first and are drawn first, so those near 90 land on
		// top. Equal distances compare as 0.
		return Float.compare(Math.abs(b.getAngle() - 90), Math.abs(a.getAngle() - 90));
	}
}
