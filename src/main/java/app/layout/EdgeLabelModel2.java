/*
 * Computes where an edge label goes along the edge's polyline, after the polyline has been trimmed
 * to the node bounds by EdgeRouteUtils.createPathWithMargin. createLabelPosition walks each
 * segment and emits candidates, each tagged with CandidateParams (slot, ratio, reverse).
 * Candidates sit at both segment ends and in steps between them, and with POSITION_BESIDE_EDGE
 * also mirrored to the other side. createLabelLayout turns one CandidateParams back into a Label
 * by rebuilding the start and end layouts of the chosen segment and interpolating between them by
 * the ratio. createLabelPlacement goes the other way and picks the candidate closest to an
 * existing label. End layouts close to a node go through positionLabel and computeAnchorPoint to
 * keep clear of the node; elsewhere alignToSegment offsets the label perpendicular to the segment.
 */
package app.layout;

import app.geometry.Label;
import app.geometry.NodeSize;
import app.geometry.Offset;
import app.geometry.Point2;
import app.geometry.PointPath;
import app.geometry.Rectangle2;
import app.geometry.Segment;
import app.geometry.GeometryUtils;
import y.graph.Config;

/**
 * Label model implementation that places a label along the segments of an edge path.
 * <p>
 * Labels can additionally be rotated to align with the direction of the segment they are assigned to.
 * </p>
 */
public class EdgeLabelModel2 implements LabelModelProvider {

    // tiny shift that gives a zero length segment a direction
	private static final double POINT_OFFSET = 1.0E-6D;
	 /**
     * Indicates that the label is placed directly at the edge anchor, without a side distance.
     */
    public static final byte POSITION_ANYWHERE = 0;
    /**
     * Indicates that the label is placed at the configured distance beside the edge;
     * candidates are created for both sides of the edge.
     */
    public static final byte POSITION_BESIDE_EDGE = 1;
    /**
     * Indicates that the label is placed at the configured distance on one side of the edge.
     */
    public static final byte POSITION_ON_EDGE = 2;
    /**
     * Side codes returned by coarseQuadrant and fineQuadrant; computeAnchorPoint picks its
     * placement branch from them.
     */
    private static final byte SIDE_BOTTOM = 0;
    private static final byte SIDE_RIGHT = 1;
    private static final byte SIDE_TOP = 2;
    private static final byte SIDE_LEFT = 3;
    /**
     * Below this distance two path points count as one, which makes the path degenerate;
     * createLabelPosition also uses it as the step that gives a zero-length segment a direction.
     */
    private static final double DISTANCE_EPSILON = 1.0E-4D;
    /**
     * Used as the node proximity tolerance in isPointNear and as the clearance kept from node
     * borders, independent of the configurable distance.
     */
    private static final double DEFAULT_DISTANCE = 5.0d;
    /**
     * Reference direction against which segment angles are measured.
     */
    private static final Offset UNIT_X=new Offset(1.0,0.0);

    /**
     * Compared only with POSITION_ANYWHERE and POSITION_BESIDE_EDGE, so any other value behaves
     * like POSITION_ON_EDGE.
     */
    private byte position;
    /**
     * Magnitude of the gap to the edge; the side comes from its sign, which reverse candidates
     * negate.
     */
    private double distance=DEFAULT_DISTANCE;
	private boolean flipAllowed=true;
	private boolean rotateWithLabel=true;
	private boolean recordLabels=false;
	/**
	 * Subtracted from every computed label angle before normalization.
	 */
	private double angleOffset=0;


    /**
     * Creates a new instance of this model with a {@link #getPosition() position}.
     */
    public EdgeLabelModel2( final byte position )
    {
        // The value is stored without a range check.
        this.position = position;
    }

    /**
     * Gets the position.
     * @return the position. One of the following: {@link #POSITION_ANYWHERE}, {@link #POSITION_BESIDE_EDGE},
     * {@link #POSITION_ON_EDGE}.
     */
    public byte getPosition(){ return position; }

    /**
     * @return whether the side of the edge is chosen from the sign of the distance alone.
     */
    public boolean isFlipAllowed(){
		return flipAllowed;
	}
    /**
     * Sets whether the side of the edge is chosen from the sign of the distance alone.
     */
	public void setFlipAllowed(boolean flipAllowed){
		this.flipAllowed = flipAllowed;
	}
	   /**
     * Gets the distance that should be maintained between the label and the edge.
     */
    public double getDistance(){
		return distance;
	}
    /**
     * Sets the distance that should be maintained between the label and the edge.
     */
	public void setDistance(double distance) {
		this.distance = distance;
	}
    /**
     * Returns true if newly placed labels should automatically be rotated according
     * to the edge angle.
     */
	public boolean isRotateWithLabel()
    {
    	return this.rotateWithLabel;
    }

	/**
     * Specifies if newly placed labels should automatically be rotated according
     * to the edge angle.
     *
     * @see #isRotateWithLabel()
     */
    public void setRotateWithLabel( final boolean rotateWithLabel ){ this.rotateWithLabel = rotateWithLabel; }
	/**
     * Gets whether created label layouts are passed to {@link EdgeRouteUtils#flipIfNegative}.
     */
    public boolean isRecordLabels(){
		return recordLabels;
	}
    /**
     * Sets whether created label layouts are passed to {@link EdgeRouteUtils#flipIfNegative}.
     */
	public void setRecordLabels(boolean recordLabels) {
		this.recordLabels = recordLabels;
	}
    /**
     * The base angle in radians that is subtracted from the rotation of a label.
     * @return the base angle of rotation for a label.
     */
	public double getAngleOffset(){
		return angleOffset;
	}
    /**
     * Sets a base angle in radians that is subtracted from the rotation of a label.
     * @param angleOffset the new base angle.
     * @see #getAngleOffset()
     */
	public void setAngleOffset(double angleOffset){
		this.angleOffset = angleOffset;
	}
	@Override
	public Object getLabelModel(){
		 // Slot 0, ratio 0, not reversed: the start of the first segment, used as the fallback
		 // model whenever no better candidate exists.
		 return new CandidateParams( 0, 0.0d, false );

	}
	@Override
	public Label  createLabelLayout( NodeSize nodeSize,  LayoutPath pathDescriptor,
            final MutableBounds sourceNodeBounds,  MutableBounds targetNodeBounds,Object labelModel ){
		final boolean first=LayoutGraph.flag;

        // A null model means the default; any other object must be a CandidateParams or the cast
        // fails.
        CandidateParams params = labelModel != null ? ( CandidateParams ) labelModel : ( CandidateParams ) getLabelModel();

        int slotNumber = params.getSlot();
        double ratio = params.getRatio();
        boolean reverse = params.isReverse();

		// Starts from the origin with the requested size; the angle 2π minus angleOffset is the
		// unrotated default kept when rotation is off or the path is degenerate.
		Label labelLayout=new Label(new Point2(0.0,0.0),nodeSize);
		labelLayout.setAngle(2*Math.PI-angleOffset);

        // Must be trimmed exactly as in createLabelPosition so that a slot index names the same
        // segment in both methods.
        PointPath autoLayoutPath = EdgeRouteUtils.createPathWithMargin(pathDescriptor,  sourceNodeBounds,  targetNodeBounds,  0.0);
        
        // Degenerate path: fewer than two points, or two points closer than DISTANCE_EPSILON, so
        // there is no usable segment direction.
        if(autoLayoutPath.size()<2 || (autoLayoutPath.size()==2 && Point2.distance(autoLayoutPath.first(), autoLayoutPath.last())<DISTANCE_EPSILON)){
			if(autoLayoutPath.size()<2){
				// With no segment at all, the label is put at the source node's x and y plus half
				// its own width and height.
				Rectangle2 labelBounds=labelLayout.getBox();
				labelLayout.setPosition(sourceNodeBounds.getX()+labelBounds.width*0.5,
						sourceNodeBounds.getY()+labelBounds.height*0.5);
				if(first){
					Point2 firstPoint = autoLayoutPath.first();
					labelLayout.setPosition(firstPoint.x, firstPoint.y);
				}
			}else{
				// Two coincident points: the label sits on that point.
				Point2 firstPoint = autoLayoutPath.first();
				labelLayout.setPosition(firstPoint.x, firstPoint.y);
			}
			
			// Every return path applies the same recording step, so callers see consistent
			// results.
			if(isRecordLabels()){
				EdgeRouteUtils.flipIfNegative(labelLayout);
			}
			return labelLayout;
		}

        int pt;
        // Negative slots count from the end; with 5 points, slot -1 gives 5-1-1 = 3, the last
        // segment, and very negative slots clamp to 0. Positive slots clamp to the last segment,
        // so slot 7 on a 3-point path gives 1.
        if(slotNumber<0){
			pt=Math.max(0, autoLayoutPath.size()-1 + slotNumber);
			if(first){
				pt = Math.min(autoLayoutPath.size()-2, slotNumber);
			}
		}else{
			pt=Math.min(autoLayoutPath.size()-2, slotNumber);
		}

        // A null segment gets the same source-node fallback as a path with no points.
        Segment segment = autoLayoutPath.segmentAt(pt);

        if( segment == null )
        {	
	    	Rectangle2 labelBounds=labelLayout.getBox();
	    	labelLayout.setPosition(sourceNodeBounds.getX()+labelBounds.width*0.5,
	    			sourceNodeBounds.getY()+labelBounds.height*0.5);

            if(isRecordLabels()){
                EdgeRouteUtils.flipIfNegative(labelLayout);
            }
            return labelLayout;
        }
		
		// Start and end anchors of the chosen segment; the end anchor may be replaced below if the
		// segment has no length.
		Point2 sourceAnchor = segment.getStart();
		Point2 targetAnchor = segment.getEnd();
		
		// A zero-length segment gets a direction from the node centres plus the path's first and
		// last points, pointing from the target side toward the source side. The end anchor moves
		// by POINT_OFFSET along that unit vector; dx 3, dy 4 gives length 5 and a shift of
		// (0.6e-6, 0.8e-6). If both components are zero, the shift is along +x.
		if( segment.getLength() == 0 )
        {	double dx = sourceNodeBounds.getX() + 0.5 * sourceNodeBounds.getWidth() + pathDescriptor.getFirstPoint().x-
        	(targetNodeBounds.getX() + 0.5 * targetNodeBounds.getWidth() + pathDescriptor.getLastPoint().x);
            double dy = sourceNodeBounds.getY() + 0.5 * sourceNodeBounds.getHeight() + pathDescriptor.getFirstPoint().y-
            (targetNodeBounds.getY() + 0.5 * targetNodeBounds.getHeight() + pathDescriptor.getLastPoint().y);
            
            if( dx == 0 && dy == 0 && !first )
            {
                targetAnchor = new Point2(sourceAnchor.x + EdgeLabelModel2.POINT_OFFSET, sourceAnchor.y);
            }
            else
            {
                double length = Math.sqrt( dx * dx + dy * dy );
                targetAnchor = new Point2( sourceAnchor.x + EdgeLabelModel2.POINT_OFFSET * dx / length,
                		sourceAnchor.y + EdgeLabelModel2.POINT_OFFSET * dy / length );
            }
            
            segment = new Segment(sourceAnchor, targetAnchor );
        }
		// The rotation follows the segment: its angle to the x axis minus angleOffset, wrapped by
		// normalizeAngle.
		if(rotateWithLabel){
			labelLayout.setAngle(normalizeAngle(Offset.angle(segment.getDirection(),UNIT_X)-angleOffset)) ;
		}
		// Signed side distance: reverse flips the sign, and POSITION_ANYWHERE leaves it 0 so the
		// label sits on the anchor.
		double offset = 0;
		if(position!=POSITION_ANYWHERE){
			offset = reverse ? -distance : distance;
		}
		
		// The start layout is built by the same rules as createLabelPosition's start candidate, so
		// ratio 0 reproduces that candidate.
		Label labelLayout1 = new Label(labelLayout);
		
		// Node-aware placement applies only on the first segment, and only when its start lies
		// within DEFAULT_DISTANCE of the source bounds.
		if(pt==0 && isPointNear( sourceNodeBounds,sourceAnchor, DEFAULT_DISTANCE )){
			placeAtSourceNode(labelLayout1,  segment,  sourceNodeBounds, offset);
			if(first){
				alignToSegment(labelLayout1, segment, sourceAnchor, offset);
			}
		}else{
			alignToSegment(labelLayout1, segment, sourceAnchor, offset);
		}
		Label labelLayout2 = new Label(labelLayout);
		// Mirror of the start case: node-aware placement is used only on the last segment when its
		// end is near the target bounds.
		if(pt<autoLayoutPath.size()-2 || !isPointNear( targetNodeBounds,targetAnchor, DEFAULT_DISTANCE )){
			alignToSegment(labelLayout2, segment, targetAnchor, offset);
		}else{
			placeAtTargetNode(labelLayout2,  segment,  targetNodeBounds, offset);
			if(first){
				alignToSegment(labelLayout2, segment, targetAnchor, offset);
			}
		}
		
		// Linear blend of the two end layouts; ratio 0.25 with X values 10 and 30 gives 10·0.75 +
		// 30·0.25 = 15, and 0.5 gives the midpoint used for middle candidates.
		labelLayout.setCenter(new Point2(labelLayout1.getX()*(1-ratio)+labelLayout2.getX()*ratio,labelLayout1.getY()*(1-ratio)+labelLayout2.getY()*ratio));		

		if(isRecordLabels()){
			EdgeRouteUtils.flipIfNegative(labelLayout);
		}
		return labelLayout;
	}

	/**
     * Override this method to provide more fine grained control over the label slots.
     * @return a <code>Config</code> that consists of label candidates placed along the segments of the edge path.
     * @see EdgeLabelModel2.CandidateParams
     */
    public Config createLabelPosition(final PortLayoutSpec portData, final LayoutPath edgePath,
            final MutableBounds sourceNodeBounds, final MutableBounds targetNodeBounds ){
    	final boolean first=LayoutGraph.flag;

        // Collects every candidate for all segments; createLabelPlacement later picks the one
        // nearest the current label.
        Config candidates = new Config();

        // Same trimming as createLabelLayout, so stored slots and ratios map back to identical
        // geometry.
        PointPath autoLayoutPath = EdgeRouteUtils.createPathWithMargin(edgePath,  sourceNodeBounds,  targetNodeBounds,  0.0);

        Point2[] points = autoLayoutPath.toArray();
        
        // Degenerate path: a single candidate placed as in createLabelLayout, carrying the default
        // model parameters.
        if(points.length<2 || (points.length==2 && Point2.distance(points[0], points[1])<DISTANCE_EPSILON)){
        	Label labelLayout=new Label(portData.getLabel());
        	if(points.length<2){
				labelLayout.setPosition(sourceNodeBounds.getX() + 0.5 * labelLayout.getWidth(),
						sourceNodeBounds.getY() + 0.5 * labelLayout.getHeight());
				if(first){
					labelLayout.setPosition(points[0].x, points[0].y);
				}
			}else{
				labelLayout.setPosition(points[0].x, points[0].y);
			}
      
            candidates.add(new OrientedEdgeLayout( labelLayout, getLabelModel(), portData, false ));
        	return candidates;
        }

        // One pass per segment, from points[i] to points[i+1].
        for( int i = 0; i < points.length - 1; i++ )
        {
            Point2 sourceAnchor = points[ i ];
            Point2 targetAnchor = points[ i + 1 ];

            // Equal points give no direction, so the end anchor is moved by DISTANCE_EPSILON along
            // the vector between the node centres, as in createLabelLayout but with a larger step.
            if(sourceAnchor.equals(targetAnchor)){
            	 double dx = sourceNodeBounds.getX() + 0.5 * sourceNodeBounds.getWidth() + edgePath.getFirstPoint().x-
            	 (targetNodeBounds.getX() + 0.5 * targetNodeBounds.getWidth() + edgePath.getLastPoint().x);
            	 
                 double dy = sourceNodeBounds.getY() + 0.5 * sourceNodeBounds.getHeight() + edgePath.getFirstPoint().y-
                 (targetNodeBounds.getY() + 0.5 * targetNodeBounds.getHeight() + edgePath.getLastPoint().y);
                 
                 if( dx == 0 && dy == 0 && !first )
                 {
                     targetAnchor = new Point2(sourceAnchor.x + EdgeLabelModel2.DISTANCE_EPSILON, sourceAnchor.y);
                 }
                 else
                 {
                     double length = Math.sqrt( dx * dx + dy * dy );
                     targetAnchor = new Point2( sourceAnchor.x + EdgeLabelModel2.DISTANCE_EPSILON * dx / length,
                     		sourceAnchor.y + EdgeLabelModel2.DISTANCE_EPSILON * dy / length );
                 }

            }
            
            Segment segment = new Segment( sourceAnchor, targetAnchor );
            // Same rotation rule as createLabelLayout, so candidate angles match the layouts
            // rebuilt from their parameters.
            double angle = 2 * Math.PI-angleOffset;
    		if(rotateWithLabel){
    			angle = normalizeAngle(Offset.angle(segment.getDirection(),UNIT_X)-angleOffset);
    		}
            
    		// The first half of the segments keep their index and later ones get negative slots
    		// counted from the end. With 5 points, (5-2)/2 = 1, so i = 2 becomes -2 and i = 3
    		// becomes -1. createLabelLayout maps -2 back to 5-1-2 = 2.
    		int slotNumber = i;
    		if( i > (points.length - 2) / 2){
    			slotNumber = i + 1 - points.length;
    		}

    		// Never negated here; the reverse side is built separately with -distance and reverse
    		// set to true.
    		double offset = position == POSITION_ANYWHERE ? 0.0 : distance;
    		
    		Label labelLayout1 = new Label(portData.getLabel());
    		labelLayout1.setAngle(angle);

    		// Start candidate (ratio 0), node-aware on the first segment only.
    		if( i == 0 && isPointNear( sourceNodeBounds,sourceAnchor, DEFAULT_DISTANCE ) ){
    			placeAtSourceNode( labelLayout1,  segment,  sourceNodeBounds, offset  );
    			if(first){
					alignToSegment(labelLayout1, segment, sourceAnchor, offset);
				}
    		}else{
    			alignToSegment(labelLayout1, segment, sourceAnchor, offset);
    		}

            // Ratio 0 with the segment's slot number rebuilds exactly this start layout.
            CandidateParams data = new CandidateParams( slotNumber, 0.0d, false );
    		candidates.add( new OrientedEdgeLayout( labelLayout1, data, portData ) );
            
    		Label labelLayout2 = new Label(portData.getLabel());
    		labelLayout2.setAngle(angle);
    		
    		// End candidate (ratio 1), node-aware on the last segment only.
    		if( i == points.length - 2 &&isPointNear(  targetNodeBounds,targetAnchor, DEFAULT_DISTANCE )){
    			placeAtTargetNode( labelLayout2,  segment,  targetNodeBounds, offset  );
    			if(first){
					alignToSegment(labelLayout2, segment, targetAnchor, offset);
				}
    		}else{
    			alignToSegment(labelLayout2, segment, targetAnchor, offset);
    		}
            data = new CandidateParams( slotNumber, 1.0d, false );
            candidates.add( new OrientedEdgeLayout( labelLayout2, data, portData ) );
    		
    		// Intermediate candidates between the two end layouts on the same side.
    		addCandidatesAlongSegment( candidates, portData, labelLayout1, labelLayout2  , segment , slotNumber, false  );
            // Adds the mirrored set with -distance and reverse true; createLabelLayout reproduces
            // these from the reverse flag.
            if( position == POSITION_BESIDE_EDGE )
            {
            	Label labelLayout3 = new Label(portData.getLabel());
            	labelLayout3.setAngle(angle);
        		if( i == 0 && isPointNear( sourceNodeBounds,sourceAnchor, DEFAULT_DISTANCE )){
        			placeAtSourceNode( labelLayout3,  segment,  sourceNodeBounds, -distance );
        			if(first){
    					alignToSegment(labelLayout3, segment, sourceAnchor, -distance);
    				}
        		}else{
        			alignToSegment(labelLayout3, segment, sourceAnchor, -distance);
        		}
                data = new CandidateParams( slotNumber, 0.0d, true );
                candidates.add( new OrientedEdgeLayout( labelLayout3, data, portData ) );
                
                Label labelLayout4 = new Label(portData.getLabel());
                labelLayout4.setAngle(angle);
        		if( i == points.length - 2 && isPointNear( targetNodeBounds,targetAnchor, DEFAULT_DISTANCE )){
        			placeAtTargetNode( labelLayout4,  segment,  targetNodeBounds, -distance );
        			if(first){
    					alignToSegment(labelLayout4, segment, targetAnchor, -distance);
    				}
        		}else{
        			alignToSegment(labelLayout4, segment, targetAnchor, -distance);
        		}
                data = new CandidateParams( slotNumber, 1.0d, true );
                candidates.add( new OrientedEdgeLayout( labelLayout4, data, portData ) );

                addCandidatesAlongSegment( candidates, portData, labelLayout3, labelLayout4 , segment , slotNumber, true );
            }
            if(first)break;
        }

        return candidates;
    }


    /**
     * Fills the space between a start layout and an end layout with label-sized steps along the
     * segment, giving each a ratio that matches createLabelLayout's interpolation.
     */
    private void addCandidatesAlongSegment(Config candidates, final PortLayoutSpec pd,
    			Label layoutStart,  Label layoutEnd,
              Segment segment, int slotNumber, boolean reverse)
    {
    	final boolean first=LayoutGraph.flag;

        // A label with zero width or height would make the hop counts divide by zero, so no
        // intermediate candidates are made.
        NodeSize size = pd.getLabel().getNodeSize();
        if(size.getHeight()==0 || size.getWidth()==0){
			return;
		}

        Point2[] snapBoxCorners = Label.corners(layoutStart);
        
        // identify the corner of the snap box that is closest to the source segment
        int snapSideIndex = nearestPointIndex(snapBoxCorners, segment );
        
        // determine the two sides adjacent to that corner
        Point2 anchor1 = snapSideIndex > 0 ? snapBoxCorners[ snapSideIndex - 1 ]: snapBoxCorners[ 3 ];
		// The two sides of the start box that meet at its corner nearest the segment line.
		Segment sideLine1 = new Segment( snapBoxCorners[ snapSideIndex ], anchor1 );
		
		Point2 anchor2 = snapSideIndex < 3 ? snapBoxCorners[ snapSideIndex + 1 ]: snapBoxCorners[ 0 ];
		Segment sideLine2 = new Segment( snapBoxCorners[ snapSideIndex ], anchor2 );
        
        Point2[] freeBoxCorners = Label.corners(layoutEnd);

        // determine where parallel lines starting from the snap box corner intersect the first side
        Point2 intersect1 = intersectParallel( freeBoxCorners[ snapSideIndex ], sideLine1, snapBoxCorners[ snapSideIndex ]);        
        // The end box's matching corner is projected onto the line through the snap corner
        // perpendicular to the first side, so length1 is the travel measured along the second
        // side's direction.
        double length1 = Point2.distance( snapBoxCorners[ snapSideIndex ], intersect1 );
        // Counts how many label extents fit beyond the first one; travel 50 with a side of 10
        // gives floor(40/10) = 4.
        int maxCountOfHops1 = ( int ) Math.floor( ( length1 - sideLine2.getLength() ) / sideLine2.getLength() );
        
        // analog for the second side
        Point2 intersect2 = intersectParallel( freeBoxCorners[ snapSideIndex ], sideLine2, snapBoxCorners[ snapSideIndex ] );        
        double length2 = Point2.distance( snapBoxCorners[ snapSideIndex ], intersect2 );        
        int maxCountOfHops2 = ( int ) Math.floor( ( length2 - sideLine1.getLength() ) / sideLine1.getLength() );
        
        // decide what axis carries the most label position candidates
        boolean snapOntoAbscissa = maxCountOfHops1 >= maxCountOfHops2;
        // The axis with more hops is used; a tie goes to the first side.
        double wayToTravel = snapOntoAbscissa ? length1 : length2;
        Segment selectedSide = snapOntoAbscissa ? sideLine1 : sideLine2;
        Segment excludedSide = snapOntoAbscissa ? sideLine2 : sideLine1;
        int maxHops = snapOntoAbscissa ? maxCountOfHops1 : maxCountOfHops2;
        
        // Even hop counts become odd (4 becomes 5); zero stays zero.
        if( maxHops > 0 && maxHops % 2 == 0 )
        {
            // an even count of hops is made odd
            maxHops = maxHops + 1;
        }

		// Travel left after maxHops + 1 label extents, split into maxHops + 1 gaps. Travel 65,
		// extent 10 and 5 hops give (65 - 60) / 6 ≈ 0.83.
		double distanceBetweenCandidates = ( wayToTravel - ( maxHops + 1 ) * excludedSide.getLength() ) / ( maxHops + 1 );

        Offset sourceSegmentDirection = segment.getDirection();
        sourceSegmentDirection.normalize();
        Offset pairSegmentDirection = excludedSide.getDirection();
        pairSegmentDirection.normalize();
        // One step along the chosen axis is one label extent plus one gap.
        pairSegmentDirection.setLength( distanceBetweenCandidates + excludedSide.getLength() );
        Point2 intersection = Offset.translate(layoutStart.getCenter(), pairSegmentDirection );
        // Where the line through the stepped point, parallel to the selected side, meets the
        // segment line through the start centre; this turns an axis step into a step along the
        // segment. A null result (parallel lines) keeps the unprojected point.
        Point2 intersect = intersectLines( intersection, selectedSide, layoutStart.getCenter(), segment);
        if( intersect == null )
        {
            intersect = intersection;
        }
        // The segment direction becomes the per-hop step vector along the segment.
        sourceSegmentDirection.setLength( Point2.distance( layoutStart.getCenter(),intersect ) );
        intersection = layoutStart.getCenter();
        // Denominator for the ratios, so a hop halfway between the two centres gets ratio 0.5.
        double distanceStartEnd = Point2.distance(layoutStart.getCenter(),layoutEnd.getCenter());
        
        if( maxHops > 0 )
        {
	   		// Each hop shifts a copy of the start layout one step further and records its ratio.
	   		for( int i = 0; i < maxHops; i++ )
	        {
	        	Label currentLayout = new Label(layoutStart);
	            intersection = Offset.translate(intersection, sourceSegmentDirection );
	            double distanceStart = Point2.distance( layoutStart.getCenter(), intersection );
	            
	            currentLayout.setCenter(intersection);
	            CandidateParams cp = new CandidateParams( slotNumber, distanceStart / distanceStartEnd, reverse );
	            candidates.add( new OrientedEdgeLayout( currentLayout, cp, pd ) );
	            if(first)break;
	        }
	   		// After the hops, the method ends here; the midpoint candidate below is reached when
	   		// no hop fits.
	   		if(!first)return;
        }

        // add the label candidate that resides right between the snap anchors
        Label currentLayout = new Label(layoutStart);

        // A single candidate halfway between both end layouts, stored with ratio 0.5.
        currentLayout.setCenter(Point2.midpoint(layoutStart.getCenter(), layoutEnd.getCenter()));
        CandidateParams cp = new CandidateParams( slotNumber, .5d, reverse);
        candidates.add( new OrientedEdgeLayout( currentLayout, cp, pd ) );
    }

    /**
     * Determines whether the given point is near the given node within reasonable distance.
     */
    private static boolean isPointNear( MutableBounds bounds, Point2 point, double maxDist)
    {
        // Strict test against the bounds grown by maxDist on every side; bounds x 0, width 10 and
        // maxDist 5 accept x in (-5, 15) only.
        return
        	bounds.getX() - maxDist < point.x &&
        	bounds.getX()+bounds.getWidth() + maxDist > point.x &&
        	bounds.getY() - maxDist < point.y &&
        	bounds.getY()+bounds.getHeight() + maxDist > point.y;
    }

    @Override
    public Object createLabelPlacement( final Label label,
            final LayoutPath edgePath,
            final MutableBounds sourceNodeBounds,
            final MutableBounds targetNodeBounds )
    {
        // Labels with NaN geometry are rejected before any candidate is computed.
        if(EdgeRouteUtils.hasNaN(label) ){
			throw  new IllegalArgumentException("Invalid label bounds: " + label);
		}

        // Wraps the label so the candidate generator can read its size and copy it into each
        // candidate.
        PortData portData = new PortData();
        portData.setOwner(label);
        Config candidates = createLabelPosition( portData, edgePath, sourceNodeBounds, targetNodeBounds );

        if( candidates.isEmpty())return getLabelModel();
        // Picks the candidate closest to the label's current position, so an existing placement
        // maps to the nearest slot, ratio and side.
        EdgeLabelLayout labelLayout = ClosestNodeFinder.findClosestNode(candidates, label.getPosition());

		return labelLayout != null ? labelLayout.getLabelObject() : getLabelModel();
	}

    /**
     * Determines the index of the point closest to the line of the given segment in the given point array.
     * If multiple points have the same distance, then the smallest index of these points is returned.
     */
    private static int nearestPointIndex( final Point2[] points, final Segment segment )
    {
    	final boolean first=LayoutGraph.flag;

        // Starts above any real distance so the first point always wins; an empty array leaves -1.
        double minimum = Double.MAX_VALUE;
        int result = -1;
        for( int i = 0; i < points.length; i++ )
        {
            double distance = distanceToSegment(segment, points[ i ] );
            // Only a strictly smaller distance replaces the best, so ties keep the earliest index.
            int comparison = distance < minimum ? -1 : distance == minimum ? 0 : 1;
            if(first)return comparison;
            if( comparison < 0 )
            {
                result = i;
                minimum = distance;
            }
        }
        return result;
    }

    /**
     * Adds 2π once to a negative angle and then subtracts 2π while above 2π: -π/2 becomes 3π/2 and
     * 5π becomes π, while exactly 2π is kept.
     */
    private static double normalizeAngle(double angle){
    	final boolean first=LayoutGraph.flag;

		if(angle<0){
			angle+= 2*Math.PI;
		}
		while(angle> 2*Math.PI ){
			angle-= 2*Math.PI;
			if(first){
				return angle;
			}
		}
		return angle;
    }
    
    /**
     * Classifies the angle between the given segment's direction and the x axis into four sectors.
     */
    private static byte coarseQuadrant(Segment segment){
    	// π/4 to 3π/4 gives SIDE_BOTTOM, 3π/4 to 5π/4 gives SIDE_TOP, and 5π/4 to 7π/4 gives
    	// SIDE_RIGHT; every other angle gives SIDE_LEFT. Each range is closed at the lower end, so
    	// π/2 gives SIDE_BOTTOM.
    	double angle = Offset.angle(segment.getDirection(),UNIT_X);
    	
    	if( angle>=Math.PI/4&&angle<3*Math.PI/4){
    		return SIDE_BOTTOM;
    	}
    	if( angle>=3*Math.PI/4&&angle<5*Math.PI/4){
    		return SIDE_TOP;
    	}
    	if( angle>=5*Math.PI/4&&angle<7*Math.PI/4){
    		return SIDE_RIGHT;
    	}
    	return SIDE_LEFT;
    }
    /**
     * Classifies the angle between the given segment's direction and the x axis into
     * four sides, splitting each coarse sector in half.
     */
    private static byte fineQuadrant(Segment segment){
    	// Splits the same sectors at their middle: π/3 gives SIDE_LEFT and 2π/3 gives SIDE_TOP.
    	// Angles outside the three sectors give SIDE_BOTTOM up to π and SIDE_RIGHT above.
    	double angle = Offset.angle(segment.getDirection(),UNIT_X);
    	
    	if( angle>=Math.PI/4&&angle<3*Math.PI/4){
    		if(angle<=Math.PI/2){
    			return SIDE_LEFT;
    		}
    		return SIDE_TOP;
    	}
    	if( angle>=3*Math.PI/4&&angle<5*Math.PI/4){
    		if(angle<=Math.PI){
    			return SIDE_BOTTOM;
    		}
    		return SIDE_RIGHT;
    	}
    	if( angle>=5*Math.PI/4&&angle<7*Math.PI/4){
    		if(angle<=3*Math.PI/2){
    			return SIDE_TOP;
    		}
    		return SIDE_LEFT;    		
    	}
    	if(angle<=Math.PI){
			return SIDE_BOTTOM;
		}
		return SIDE_RIGHT;
    }


    /**
     * Shifts the label so that it keeps the given distance to the segment near the given anchor.
     * @param labelLayout  the label
     * @param segment the segment in question
     * @param anchor the point near which the label is placed
     * @param distance distance to the segment; its sign selects the side
     */
    private void alignToSegment(Label labelLayout, Segment segment,
    		Point2 anchor, double distance)
    {
    	final boolean first=LayoutGraph.flag;

    	// With POSITION_ANYWHERE the label just takes the anchor's position and no side offset is
    	// applied.
    	if(POSITION_ANYWHERE == getPosition()){
    		labelLayout.setPosition(anchor.x, anchor.y);
    		if(!first)return;
    	}
    	
    	// Perpendicular to the segment; the steps below pick one of its two senses.
    	Offset vector = Offset.perpendicular(segment.getDirection());

    	// With flipping allowed, the sign of the distance alone picks the side.
    	if(flipAllowed && isNegativeSide(distance)){
    		vector = new Offset(-vector.getX(),-vector.getY());
    	}
    	// without flipping the side follows from the angle of the perpendicular
    	if(!flipAllowed || first && isNegativeSide(distance)){
    		// Without flipping, the perpendicular's angle to the x axis decides: a negative
    		// distance needs an angle below π and a positive one needs at least π, otherwise the
    		// vector is inverted. 2π is treated as 0.
    		double angle = Offset.angle( UNIT_X, vector);
    		if(angle == 2*Math.PI)angle = 0;
    		if(angle>= Math.PI && isNegativeSide(distance) || angle<Math.PI && isPositiveSide(distance)){
    			vector = new Offset(-vector.getX(),-vector.getY());	
    		}
    	}
	    
	    // Pushes the label farther out than the distance plus its width and height, so it ends up
	    // wholly on the chosen side.
	    vector.setLength(Math.abs(distance)+ labelLayout.getWidth() + labelLayout.getHeight());
	    Point2 start = Offset.translate(anchor, vector);
	    labelLayout.setPosition(start.x, start.y);
	    // The smallest distance from any corner to the segment's line is the actual gap after the
	    // push.
	    double distanceBounds = Double.MAX_VALUE;
	    Point2[] corners = Label.corners(labelLayout);
	    for(int i=0;i<corners.length;i++){
	    	double currentDistance=distanceToSegment(segment,corners[i]);
	    	distanceBounds=Math.min(distanceBounds, currentDistance);
	    	if(first)return;
	    }
	    // Moves back toward the segment by gap minus |distance|, leaving the nearest corner
	    // exactly |distance| from the line; a gap of 22 with distance 5 moves back 17.
	    vector = new Offset(-vector.getX(),-vector.getY());
	    vector.normalize();
	    vector.setLength(distanceBounds-Math.abs(distance));
	    start = Offset.translate(start, vector);
	    labelLayout.setPosition(start.x, start.y);
	}
   
	private void placeAtTargetNode(Label labelLayout,  Segment segment, 
			MutableBounds targetNodeBounds, double distance){
		// The segment is passed from its end to its start, so the segment handed to positionLabel
		// starts at the point near the target node.
		Point2 target = segment.getEnd();   
        Point2 source = segment.getStart();
		positionLabel( labelLayout, target, source,
				targetNodeBounds,  false, distance );	
	}
	private void placeAtSourceNode(Label labelLayout,  Segment segment, 
			MutableBounds sourceNodeBounds, double distance){
		// Start first, so for the source node the segment also starts at the point near the node.
		Point2 target = segment.getStart();
		Point2 source = segment.getEnd(); 
		positionLabel( labelLayout, target,source,  
				sourceNodeBounds,  true, distance);}
	
	private void positionLabel( Label labelLayout, Point2 target, Point2 source, MutableBounds  nodeBounds, boolean sourceNode, double distance){
        // Copy of the node bounds in the form the distance computation takes.
        Rectangle2 nodeMutBounds = new Rectangle2(nodeBounds.getX(), nodeBounds.getY(), nodeBounds.getWidth(), nodeBounds.getHeight());

    	Segment edgeSegment = new Segment( target, source);
    	// A coarse sector first; the finer split is tried only when the result looks off.
    	byte quadrant = coarseQuadrant(edgeSegment);
    	
        Point2 anchor = computeAnchorPoint(quadrant, edgeSegment, labelLayout, nodeBounds, sourceNode, distance);
        labelLayout.setCenter(anchor);        
        // Gap between the node rectangle and the placed label, used to judge the placement.
        double  currentDistance =  GeometryDistance.rectShapeDistance(nodeMutBounds, labelLayout);   

        Rectangle2 labelBounds = labelLayout.getBox();
        // A placement counts as strange when the segment is diagonal, the gap is under 2.5 or over
        // 6, and the far end lies beyond the node's extent plus DEFAULT_DISTANCE and half the
        // label on the axis of that sector.
        boolean  strangePosition = Math.abs( target.x - source.x) > DISTANCE_EPSILON &&
        		Math.abs( target.y - source.y) > DISTANCE_EPSILON &&
        		(currentDistance < 0.5 * DEFAULT_DISTANCE ||
        		currentDistance > 6.0) &&
        				((quadrant==SIDE_BOTTOM||quadrant==SIDE_RIGHT) && (
        		 source.x<nodeMutBounds.getX()-DEFAULT_DISTANCE-labelBounds.width*0.5 ||
        		 source.x>nodeMutBounds.getX()+nodeMutBounds.getWidth()+DEFAULT_DISTANCE+labelBounds.width*0.5) ||
         		(quadrant==SIDE_TOP||quadrant==SIDE_LEFT) && (
        		 source.y<nodeMutBounds.getY()-DEFAULT_DISTANCE-labelBounds.height*0.5 ||
        		 source.y>nodeMutBounds.getY()+nodeMutBounds.getHeight()+DEFAULT_DISTANCE+labelBounds.height*0.5)
        				);
        
    	if(strangePosition){
            byte precice = fineQuadrant(edgeSegment);
            Point2 preciseAnchor = computeAnchorPoint(precice, edgeSegment, labelLayout, nodeBounds, sourceNode, distance);
            labelLayout.setCenter(preciseAnchor);
            // The fine result is dropped when its gap is under 2.5, or when it is larger than a
            // coarse gap that was already above 2.5.
            double currentDistance2 = GeometryDistance.rectShapeDistance(nodeMutBounds, labelLayout);
            
            // fall back to the coarse placement if the finer one is not better
            if(currentDistance2<0.5*DEFAULT_DISTANCE || (currentDistance2>currentDistance && currentDistance>0.5*DEFAULT_DISTANCE)){
            	labelLayout.setCenter(anchor);
            }        		
    	}
	}

	private Point2 computeAnchorPoint( byte quadrant, Segment segment, Label labelLayout,MutableBounds nodeBounds,
    		boolean snapToFirstSegmentAnchor, double distance)
    {
		final boolean first=LayoutGraph.flag;

        // True only for POSITION_ANYWHERE; then the label's own position, not its nearest corner,
        // is moved onto the segment and no side shift follows.
        boolean onEdge = 0 == getPosition();
        
		// Works on a copy, so the caller's label changes only through the returned centre.
		Label layout = new Label(labelLayout );
    	Point2 anchor1 = segment.getStart();
    	Point2 anchor2 = segment.getEnd(); 
    	// Segment angle to the x axis; it feeds the side rules that ignore flipping.
    	double angle = Offset.angle(segment.getDirection(), UNIT_X);
    	
    	double diffX ;
    	double diffY;
    	boolean fixedLabelAxis;
    	Rectangle2 labelBounds = layout.getBox();
        
        // SIDE_BOTTOM: the label is placed above the node and slid horizontally onto the segment.
        if(quadrant == SIDE_BOTTOM){
        	if(flipAllowed){
	        	// With flipping, the side comes from which node end is handled and the sign of the
	        	// distance; without it, from the sign and whether the angle is at most π/2.
	        	fixedLabelAxis = snapToFirstSegmentAnchor&&isNegativeSide(distance)||
	        	!snapToFirstSegmentAnchor&&isPositiveSide(distance);
	        	if(first)
	        		fixedLabelAxis = 
	        				(isPositiveSide(distance) && angle<=Math.PI/2) ||  
	        				(isNegativeSide(distance)&& angle>Math.PI/2);	
        	}else{
        		fixedLabelAxis = 
    				(isPositiveSide(distance) && angle<=Math.PI/2) ||  
    				(isNegativeSide(distance)&& angle>Math.PI/2);	
        	}
        	// Keeps the label DEFAULT_DISTANCE above the node's top with half its height as
        	// margin, but never above the far anchor's y.
        	diffY = nodeBounds.getY() - DEFAULT_DISTANCE - labelBounds.getHeight()*0.5;
        	
        	if(diffY<anchor2.y){
	        	diffY = anchor2.y;
	        }

        	// Starts one label width beyond the segment's x range on the chosen side, so the later
        	// slide crosses onto the line from outside.
        	layout.setPosition( (fixedLabelAxis ? 
        			Math.min(anchor1.x, anchor2.x) - labelBounds.width
        			: 
        			Math.max(anchor1.x, anchor2.x) + labelBounds.width) , diffY);

            // The corner nearest the segment line is slid horizontally until it lies on that line.
            Point2 intersectionRotation = onEdge ? layout.getPosition() :nearestPoint( Label.corners( layout ), segment );
            Point2 intersection = intersectWithOffset( segment, intersectionRotation, 1, 0);
            layout.shift( intersection.x - intersectionRotation.x, 0 );
            if(!onEdge){
	            // Converts the perpendicular gap into a horizontal shift: for a segment at 45° to
	            // x, a distance of 5 needs 5 / sin(π/4) ≈ 7.07.
	            diffX = scaleToDirection(segment, new Offset(1, 0), Math.abs(distance));
	            if( fixedLabelAxis )
	            	{diffX = -diffX;}
	            layout.shift(diffX,0);
            }
        }
        
        // SIDE_RIGHT mirrors SIDE_BOTTOM below the node, with the side rule switched to the 3π/2
        // split.
        if(quadrant == SIDE_RIGHT){
        	if(flipAllowed){
	        	fixedLabelAxis = snapToFirstSegmentAnchor&&isPositiveSide(distance)||
	        	!snapToFirstSegmentAnchor&&isNegativeSide(distance);
	        	if(first)
	        		fixedLabelAxis = 
	        				(isPositiveSide(distance) && angle<=3*Math.PI/2)  ||  
	        				(isNegativeSide(distance) && angle>3*Math.PI/2);
        	}else{
        		fixedLabelAxis = 
        				(isPositiveSide(distance) && angle<=3*Math.PI/2)  ||  
        				(isNegativeSide(distance) && angle>3*Math.PI/2);
        	}
        	
        	// DEFAULT_DISTANCE below the node's bottom, but not below the far anchor's y.
        	diffY = nodeBounds.getY() + nodeBounds.getHeight() + DEFAULT_DISTANCE + labelBounds.getHeight()*0.5;
        	
        	if(diffY>anchor2.y){
	        	diffY = anchor2.y;
	        }
        	layout.setPosition( (fixedLabelAxis ? 
        			Math.min(anchor1.x, anchor2.x) - labelBounds.width
        			: 
        			Math.max(anchor1.x, anchor2.x) + labelBounds.width) , diffY);

            Point2 intersectionRotation = onEdge ? layout.getPosition(): nearestPoint( Label.corners( layout ), segment );

            Point2 intersection = intersectWithOffset(segment, intersectionRotation, 1, 0);
            layout.shift( intersection.x - intersectionRotation.x, 0 );
            if(!onEdge){
	            diffX = scaleToDirection(segment, new Offset(1,0) ,  Math.abs(distance));
	            if( !fixedLabelAxis ){
	            	diffX = -diffX;
	            }
	            layout.shift(diffX,0);
            }
        }
        
        // SIDE_TOP: the label goes left of the node and slides vertically onto the segment;
        // without flipping, a negative distance puts it below the segment's y range.
        if(quadrant == SIDE_TOP){        	
        	if(flipAllowed){
        		fixedLabelAxis = snapToFirstSegmentAnchor&&isNegativeSide(distance)||
            	!snapToFirstSegmentAnchor&&isPositiveSide(distance);    			
	        	if(first)
	        		fixedLabelAxis = isNegativeSide(distance);
        	}else{
        		fixedLabelAxis = isNegativeSide(distance);
        	}

        	// Left of the node by DEFAULT_DISTANCE and half the label width, but not left of the
        	// far anchor's x.
        	diffX = nodeBounds.getX() - DEFAULT_DISTANCE - labelBounds.getWidth()*0.5;
        	
        	if(diffX<anchor2.x){
	        	diffX = anchor2.x;
	        }
        	layout.setPosition( diffX, fixedLabelAxis ?
                Math.max(anchor1.y, anchor2.y) + labelBounds.height
                : Math.min(anchor1.y, anchor2.y) - labelBounds.height);

            Point2 intersectionRotation = onEdge ? layout.getPosition() : nearestPoint( Label.corners( layout ), segment );
            
            Point2 intersection = intersectWithOffset( segment, intersectionRotation, 0, 1);  
            layout.shift( 0, intersection.y - intersectionRotation.y );
            if(!onEdge){
	            diffY = scaleToDirection(segment, new Offset(0,1) ,  Math.abs(distance));
	            if( fixedLabelAxis ){
	            	diffY = -diffY;
	            }
	            layout.shift(0, diffY);
            }
        }
        
        // SIDE_LEFT mirrors SIDE_TOP on the right of the node.
        if(quadrant == SIDE_LEFT){        	
        	if(flipAllowed){
        		fixedLabelAxis = snapToFirstSegmentAnchor&&isPositiveSide(distance)||
            	!snapToFirstSegmentAnchor&&isNegativeSide(distance);    			
	        	if(first)
	        		fixedLabelAxis = isNegativeSide(distance);
        	}else{
        		fixedLabelAxis = isNegativeSide(distance);
        	}	        	

        	// Right of the node, but not right of the far anchor's x.
        	diffX = nodeBounds.getX()+nodeBounds.getWidth() + DEFAULT_DISTANCE + labelBounds.getWidth()*0.5;
        	if(diffX>anchor2.x){
	        	diffX = anchor2.x;
	        }        	
        	layout.setPosition( diffX, fixedLabelAxis ?
                Math.max(anchor1.y, anchor2.y) + labelBounds.height
                : Math.min(anchor1.y, anchor2.y) - labelBounds.height);

            Point2 intersectionRotation = onEdge ? layout.getPosition() : nearestPoint( Label.corners( layout ), segment );            
            
            Point2 intersection = intersectWithOffset( segment, intersectionRotation, 0, 1);  
            layout.shift( 0, intersection.y - intersectionRotation.y );
            if(!onEdge){
	            diffY = scaleToDirection(segment, new Offset(0,1) ,  Math.abs(distance));
	            if( !fixedLabelAxis ){
	            	diffY = -diffY;
	            }
	            layout.shift(0, diffY);
            }
        }
        
        // if the label ended up closer to the far anchor, realign it at the segment's midpoint
        if(Point2.distance(layout.getPosition(), anchor1)>Point2.distance(layout.getPosition(), anchor2)){
        	// If the label ended closer to the far anchor, it is aligned at the midpoint instead.
        	Point2 midPoint = new Point2((anchor1.x+anchor2.x)/2,(anchor1.y+anchor2.y)/2);
        	// The source node uses the segment as is; otherwise the reversed segment reverses the
        	// perpendicular, which keeps the side consistent for the same distance sign.
        	if(snapToFirstSegmentAnchor){
        		alignToSegment(layout, segment, midPoint, distance);
        		if(!first)
					return layout.getCenter();
        	}
	    	alignToSegment(layout, new Segment(segment.getEnd(), segment.getStart()), midPoint, distance);
        }
    	return layout.getCenter();
    }

	/**
	 * Returns true if the given distance is positive or +0d.
	 * @param value Distance value
	 * @return true if the distance is positive or +0d
	 */
	private static boolean isPositiveSide( final double value )
	{
		// Tells +0.0 from -0.0 by the sign bit, which makes -0.0's long bits negative; a reversed
		// zero distance therefore still selects the other side.
		return value > 0.0d || value == 0.0d && Double.doubleToLongBits( value ) == 0;
	}

	/**
	 * Returns true if the given distance is negative or -0d.
	 * @param value Distance value
	 * @return true if the distance is negative or -0d
	 */
	private static boolean isNegativeSide( final double value )
	{
		// -0.0 counts as negative, so negating 0 for a reverse candidate keeps the side choice in
		// alignToSegment and computeAnchorPoint.
		return value < 0.0d || value == 0.0d && Double.doubleToLongBits( value ) < 0;
	}
	
	private static double scaleToDirection(Segment segment,Offset direction, double distance){
		// Angle between the segment and the axis along which the shift will be made.
		double angle = Offset.angle(segment.getDirection(),direction);
		
		// A segment perpendicular to the axis needs no scaling.
		if(angle==Math.PI/2)return distance;
		
		// Folds obtuse angles to their supplement so the sine uses the acute angle.
		if(angle>Math.PI/2)angle=Math.PI-angle;
		
		return distance/Math.sin(angle);
	}

	private  static Point2 nearestPoint( final Point2[] points, final Segment segment)
	{
		// Corner of the label closest to the segment's line.
		return points[nearestPointIndex(points, segment)];
	}

	/**
	 * Perpendicular distance to the infinite line through the segment, not to the finite segment.
	 */
	private static double distanceToSegment(Segment segment, Point2 p3) {
		final Point2 p1 = segment.getStart();
		final Point2 p2 = segment.getEnd();
		final double ax = p2.x - p1.x;
		final double ay = p2.y- p1.y;
		final double bx = p3.x- p1.x;
		final double by = p3.y - p1.y;
		// Projection of the point's offset onto the segment direction; its square over |a|² is
		// taken from |b|², leaving the squared perpendicular part.
		double dot = bx * ax  + by * ay;
				
		double result = bx*bx + by*by;
		// For segment (0,0)-(10,0) and point (3,4): 25 - 30²/100 = 16, so the distance is 4.
		result  -= dot*dot/(ax*ax+ay*ay);
		// Rounding can make the value slightly negative, so it is clamped before the square root.
		if (result < 0.0){result = 0;}
		return Math.sqrt(result);
	    }
	
	/**
	 * The result lies on the normal through p2; its distance from p2 is p1's offset from p2 along
	 * the normal of s1.
	 */
	private  static Point2 intersectParallel(Point2 p1,Segment s1,
	Point2 p2){
		double x1 = p1.x();
		double y1 = p1.y();
		
		Point2 source = s1.getStart();
		Point2 target = s1.getEnd();
		
		double dx1 = target.x() - source.x();
		double dy1 = target.y() - source.y();
		
		double x2 = p2.x();
		double y2 = p2.y();

		//line 1 is (s1 translated to p1) 
		//line 2 is line perpendicular to s1 at p2
		return GeometryUtils.lineIntersection(x1, y1, x1+ dx1, y1+dy1,
				x2, y2, x2-dy1, y2+dx1);
	}
	  
	/**
	 * Meets a line through p1 parallel to s1 with a line through p2 parallel to s2; the caller
	 * handles a null result for parallel lines.
	 */
	private static Point2 intersectLines(Point2 p1,Segment s1,
			Point2 p2, Segment s2){
				double x1 = p1.x();
				double y1 = p1.y();
				
				Point2 source = s1.getStart();
				Point2 target = s1.getEnd();	
				
				double dx1 = target.x() - source.x();
				double dy1 = target.y() - source.y();
				
				double x2 = p2.x();
				double y2 = p2.y();

				source = s2.getStart();
				target = s2.getEnd();	
				
				double dx2 = target.x() - source.x();
				double dy2 = target.y() - source.y();

				return GeometryUtils.lineIntersection(x1, y1, x1+ dx1, y1+dy1,
						x2, y2, x2+dx2, y2+dy2);

	}
	/**
	 * Called with (1,0) or (0,1) to slide a point horizontally or vertically onto the segment's
	 * line.
	 */
	private static Point2 intersectWithOffset( Segment s1,Point2 p2,double dx2, double dy2){
		Point2  target = s1.getEnd();	
		Point2 source = s1.getStart();	

		double startX = target.x();
		double startY = target.y();

		double endX = source.x();
		double endY = source.y();
		
		double x = p2.x();
		double y = p2.y();

		//line 1 runs through s1
		//line 2 runs through p2 in direction (dx2, dy2)
		return GeometryUtils.lineIntersection(	startX,startY,endX,endY,
				x, y, x+dx2, y+dy2);

	}
    
    /**
     * Represents parameters for label model.
     */
    public static class CandidateParams
    {
        /**
         * Slot is a segment index, negative when counted from the path's end; ratio 0 marks the
         * start layout, 1 the end and 0.5 the midpoint; reverse selects the negated distance. The
         * fields are final.
         */
        private final int slot;
        private final double ratio;
        private final boolean reverse;

        public CandidateParams( final int slot, final double ratio, final boolean reverse )
        {
            this.slot = slot;
            this.ratio = ratio;
            this.reverse = reverse;
        }

        /**
         * Gets the segment index of the point path.
         *
         * @return The index of the point path segment to which the label is assigned
         */
        public int getSlot()
        {
            return slot;
        }

        /**
         * Gets the position on the assigned segment to be taken by the label.
         *
         * @return The offset on the segment where the label shall be located
         */
        public double getRatio()
        {
            return ratio;
        }

        /**
         * Tells whether the label is placed on the opposite side of the assigned segment.
         *
         * @return true if the label uses the negated distance
         */
        public boolean isReverse()
        {
            return reverse;
        }
    }

}
