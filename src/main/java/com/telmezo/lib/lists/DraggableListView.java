package com.telmezo.lib.lists;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that supports items drag & drop and swipe to dismiss, using
 * ListViewAdapter APIs to move and dismiss items.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class DraggableListView extends ListView {
	private int _currentScrollState = OnScrollListener.SCROLL_STATE_IDLE;
	
	private long _aboveCellItemId = AdapterView.INVALID_POSITION;
	private long _draggingCellItemId = AdapterView.INVALID_POSITION;
	private long _belowCellItemId = AdapterView.INVALID_POSITION;
	
	private int _activePointerId = -1;
	private int _totalDraggingOffset = 0;
	private int _lastMoveEventY = -1;
	private int _touchDownY = -1;
	/**
	 * Divided, not multiplied, by density, then truncated: 25 px at density 1, 12 px at density 2.
	 */
	private int _smoothScrollAmountPx = 0;
	
	/**
	 * Whether a dragging action is currently in progress or not.
	 */
	private boolean _draggingInProgress = false;
	
	/**
	 * Whether a dragging action is currently waiting for the real scrolling
	 * to complete, before ending the dragging motion.
	 */
	private boolean _waitingForScrollFinish = false;
	
	/**
	 * Whether a programmatically scrolling is currently in progress or not.
	 */
	private boolean _scrollingInProgress = false;
	
	private BitmapDrawable _draggingCellDrawable;
	private Rect _draggingCellCurrentBounds;
	private Rect _draggingCellOriginalBounds;
	
	/**
	 * Each listener combines the one set by the client with the internal
	 * drag & drop and dismiss implementations.
	 */
	private final CombinedTouchListener _onTouchListener;
	private final CombinedLongClickListener _onItemLongClickListener;
	private final CombinedScrollListener _onScrollListener;

	/**
	 * Whether drag & drop is enabled or not.
	 */
	private boolean _draggable = false;
	
	/**
	 * Whether dismiss an item by swiping is enabled or not.
	 */
	private boolean _dismissable = false;
	private boolean _dismissingInProgress;

	/**
	 * Init a DraggableListView and attach its combined listeners.
	 */
	public DraggableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Compute the amount of pixel to scroll when you're dragging an item
		// near the top or bottom. This is based on the pixel density
		_smoothScrollAmountPx = (int) (25 / context.getResources().getDisplayMetrics().density);
		
		setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		
		// Configure listeners as a combination of:
		// - user listeners
		// - internal listeners for drag&drop and dismiss
		_draggable = false;
		_dismissable = false;
		_onTouchListener = new CombinedTouchListener();
		_onItemLongClickListener = new CombinedLongClickListener();
		_onScrollListener = new CombinedScrollListener();
		
		// Attach enhanced listeners
		super.setOnTouchListener(_onTouchListener);
		super.setOnItemLongClickListener(_onItemLongClickListener);
		super.setOnScrollListener(_onScrollListener);
	}

	/**
	 * Init a DraggableListView with the default style.
	 */
	public DraggableListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * The three setters store the client listener inside the combined listener instead of
	 * replacing it, so the internal drag, dismiss and scroll handling keep running. The client
	 * listener runs first and can consume the event.
	 */
	@Override
	public void setOnTouchListener(OnTouchListener l) {
		_onTouchListener.setUserListener(l);
	}
	
	@Override
	public void setOnItemLongClickListener(OnItemLongClickListener l) {
		_onItemLongClickListener.setUserListener(l);
	}
	
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		_onScrollListener.setUserListener(l);
	}

	/**
	 * This list view requires a ListViewAdapter to be able to notify its dataset
	 * what position moved to what position.
	 * @param adapter
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		// A null adapter also fails this check and throws.
		if (!(adapter instanceof ListViewAdapter)) {
			throw new IllegalArgumentException("Adapter MUST extend ListViewAdapter");
		}
		
		super.setAdapter(adapter);
	}
	
	/**
	 * Whether dragging items is enabled or not.
	 * @return boolean
	 */
	public final boolean isDraggable() {
		return _draggable;
	}

	/**
	 * Set whether dragging items is enabled or not.
	 * @param enabled
	 */
	public void setDraggable(boolean enabled) {
		if (_draggable != enabled) {
			// Cancel a drag&drop that is in progress
			if (_draggingInProgress) {
				_dispatchTouchCancelEvent(this);
			}
			
			_draggable = enabled;
		}
	}

	/**
	 * Whether dismiss item by swiping is enabled or not.
	 * @return boolean
	 */
	public final boolean isDismissable() {
		return _dismissable;
	}

	/**
	 * Set whether dismiss item by swiping is enabled or not.
	 * @param enabled
	 */
	public void setDismissable(boolean enabled) {
		if (_dismissable != enabled) {
			// Cancel a dismiss that is in progress
			if (_dismissingInProgress) {
				_dispatchTouchCancelEvent(this);
			}
			
			_dismissable = enabled;
			
			// Undo all dismisses if the feature is disabled
			if (!enabled && getAdapter() != null) {
				_getConcreteAdapter().undoDismissAll();
			}
		}
	}
	
	/**
	 * Get the item view for the given id.
	 * @param itemId
	 */
	public View getItemView(long itemId){
		View view = null;
		
		// Only rows currently on screen are searched. An off-screen item or INVALID_POSITION gives
		// null. Child index pos maps to list position firstVisible + pos.
		if (itemId != AdapterView.INVALID_POSITION) {
			int firstVisibleItemPos = this.getFirstVisiblePosition();

			for (int pos = 0; pos < this.getChildCount(); pos++) {				
				int listItemPos = firstVisibleItemPos + pos;
				if (this.getItemIdAtPosition(listItemPos) == itemId) {
					view = this.getChildAt(pos);
					break;
				}
			}
		}
		
		return view;
	}

	/**
	 * Draws the dragged cell on top of the list items.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawing after the children keeps the dragged snapshot above every row.
		super.dispatchDraw(canvas);

		if (_draggingCellDrawable != null) {
			_draggingCellDrawable.draw(canvas);
		}
	}
	
	/**
	 * Dispatch a touch cancel motion.
	 * @param view
	 */
	private void _dispatchTouchCancelEvent(View view) {
		// Synthetic cancel at (0, 0). It comes from the MotionEvent pool, so it is recycled right
		// after dispatch.
		MotionEvent cancelEvent = MotionEvent.obtain(
				SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
				MotionEvent.ACTION_CANCEL, 0, 0, 0);
		
		view.dispatchTouchEvent(cancelEvent);
		cancelEvent.recycle();
	}
	
	/**
	 * Return adapter as a ListViewAdapter instance.
	 * @return ListViewAdapter adapter
	 */
	private ListViewAdapter _getConcreteAdapter() {
		ListAdapter adapter = getAdapter();

		// With header or footer views the list wraps the adapter, so the ListViewAdapter is
		// unwrapped. Any other adapter fails the cast.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		
		return (ListViewAdapter) adapter;
	}
	
	private void _updateDraggableNeighbours() {
		View dragged = getItemView(_draggingCellItemId);
		
		// If the dragged row is off screen the neighbour ids keep their previous values.
		if (dragged != null) {
			int dragPos = this.getPositionForView(dragged);
            
			_aboveCellItemId = this.getItemIdAtPosition(dragPos -1);
			_belowCellItemId = this.getItemIdAtPosition(dragPos +1);
		}
	}
	
	private void _swapCellsIfNeeded() {
		// The dragged cell's top is its original top plus the offset carried over from earlier
		// swaps plus the finger movement since the last swap. Example: top 200, offset 60,
		// touchDownY 300, last move 340 gives 300.
		int relativeTouchDownY = _lastMoveEventY - _touchDownY;
		int realDraggingCellTop = _draggingCellOriginalBounds.top + _totalDraggingOffset + relativeTouchDownY;
				
		View belowView = getItemView(_belowCellItemId);
        View draggedView = getItemView(_draggingCellItemId);
        View aboveView = getItemView(_aboveCellItemId);
        
        // A swap triggers once the floating cell's top passes the top of a visible neighbour. A
        // neighbour that is off screen or missing has no view, so no swap happens in that
        // direction.
        boolean isBelow = (belowView != null) && (realDraggingCellTop > belowView.getTop());
        boolean isAbove = (aboveView != null) && (realDraggingCellTop < aboveView.getTop());
        
        if (isBelow || isAbove) {
            final long switchItemId = isBelow ? _belowCellItemId : _aboveCellItemId;
            View switchView = isBelow ? belowView : aboveView;
            // Adapter positions: the list's positions count the header views first
            final int originalDraggedItemPos = this.getPositionForView(draggedView) - getHeaderViewsCount();
            final int switchItemPos = this.getPositionForView(switchView) - getHeaderViewsCount();
            
            // Tell the adapter to swap the 2 items. Assuming the adapter
            // supports this feature.
            _getConcreteAdapter().swap(originalDraggedItemPos, switchItemPos);
            // Restarts the relative movement from here; the predraw listener below adds the same
            // amount to _totalDraggingOffset.
            _touchDownY = _lastMoveEventY;

            // Captured before the adapter change relays out the list. The predraw listener
            // compares it with the new top to slide the switched row from its old place.
            final int start = switchView.getTop();

            // Below API 21, show the dragged view and hide the switched one
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // After the swap the rows are rebound, so the hidden state moves to the row that
                // will show the dragged item.
                draggedView.setVisibility(View.VISIBLE);
                switchView.setVisibility(View.INVISIBLE);
            }

            _updateDraggableNeighbours();
            
            final ViewTreeObserver observer = getViewTreeObserver();
            // Animate the switched view from its old position once the layout is updated
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                public boolean onPreDraw() {
                    // Removed first so the animation runs for this layout pass only. Returning
                    // true lets the frame draw.
                    observer.removeOnPreDrawListener(this);

                    // Folds the finger delta of the swap into the accumulated offset, matching the
                    // reset of _touchDownY, so the drawable does not jump. Example: original top
                    // 200, offset 60, delta 40 gives top 300; after the swap offset 100 and delta
                    // 0 still give 300.
                    _totalDraggingOffset += relativeTouchDownY;
                    
                    View switchView = getItemView(switchItemId);
                    if (switchView != null) {
	                    int newViewTop = switchView.getTop();
	                    switchView.setTranslationY(start - newViewTop);
	
	                    ObjectAnimator switchAnim = ObjectAnimator.ofFloat(switchView, View.TRANSLATION_Y, 0);
	                    switchAnim.setDuration(150);
	                    switchAnim.start();
                    }

                    return true;
                }
            });
        }
	}
	
	/**
	 * Completes the dragging motion.
	 */
	private void _endDragging() {
		if (!_draggingInProgress) {
			return;
		}
		
		// If the list view is not in a IDLE state the rollback animation has to
		// wait for the scroll to finish. Let's just mark the fact we're waiting
		// for scroll to finish and return. The scroll listener will complete the
		// dragging once the scroll state becomes IDLE.
		if (_currentScrollState != OnScrollListener.SCROLL_STATE_IDLE) {
			_waitingForScrollFinish = true;
		} else {
			_draggingInProgress = false;
			
			final View dragged = getItemView(_draggingCellItemId);
			_draggingCellCurrentBounds.offsetTo(_draggingCellOriginalBounds.left, dragged.getTop());
			
	        DraggingRollbackAnimationListener rollbackListener = new DraggingRollbackAnimationListener(dragged);		
	        
	        // Set the hover position
	        ObjectAnimator hoverViewAnimator = ObjectAnimator.ofObject(
	        	_draggingCellDrawable, "bounds", new BoundsEvaluator(),
	        	_draggingCellCurrentBounds);
            hoverViewAnimator.addUpdateListener(rollbackListener);
	        hoverViewAnimator.addListener(rollbackListener);
	        hoverViewAnimator.start();
		}
	}
	
	/**
	 * Resets all of the internal dragging state
	 */
	private void _resetDraggingState() {
		_draggingInProgress = false;
		_waitingForScrollFinish = false;
		_scrollingInProgress = false;
		_activePointerId = -1;

		_aboveCellItemId = AdapterView.INVALID_POSITION;
		_belowCellItemId = AdapterView.INVALID_POSITION;
		_draggingCellItemId = AdapterView.INVALID_POSITION;
		
		_draggingCellDrawable = null;
		_draggingCellCurrentBounds = null;
		_draggingCellOriginalBounds = null;
		
		_touchDownY = -1;
		_lastMoveEventY = -1;
		_totalDraggingOffset = 0;
    }
	
	/**
	 * Cancel an in progress dragging.
	 */
	private void _cancelDragging() {
		if (_draggingInProgress) {
			View dragged = getItemView(_draggingCellItemId);
			
			if (dragged != null) {
				dragged.setVisibility(View.VISIBLE);
			}
			
			this.invalidate();
		}
		
		_resetDraggingState();
	}
	
	private void _scrollDraggingIfNeeded() {
		int scrollOffset = this.computeVerticalScrollOffset();
		int height = this.getHeight();
		int visibleHeight = this.computeVerticalScrollExtent();
		int totalHeight = this.computeVerticalScrollRange();
		
		int top = _draggingCellCurrentBounds.top;
		int dragHeight = _draggingCellCurrentBounds.height();
		
		// Scrolls up when the floating cell touches the top and content lies above, and down when
		// it touches the bottom and content lies below. The flag asks the scroll listener to
		// repeat this at the next idle state, so the list keeps scrolling while the finger rests
		// near an edge.
		if (top <= 0 && scrollOffset > 0) {
			this.smoothScrollBy(-_smoothScrollAmountPx, 0);
			_scrollingInProgress = true;
			
		} else if (top + dragHeight >= height && scrollOffset + visibleHeight < totalHeight) {
			this.smoothScrollBy(_smoothScrollAmountPx, 0);
			_scrollingInProgress = true;
			
		} else {
			_scrollingInProgress = false;
		}
	}
	
	/**
	 * A TypeEvaluator that interpolates the bounds Rect of the dragged cell.
	 */
	private class BoundsEvaluator implements TypeEvaluator<Rect> {
		public Rect evaluate(float fraction, Rect startValue, Rect endValue) {
			// A new Rect each frame, because the animator hands the result to the drawable as its
			// bounds. Int truncation: top 300 to 240 at fraction 0.5 gives 270.
			return new Rect(
				interpolate(startValue.left, endValue.left, fraction),
				interpolate(startValue.top, endValue.top, fraction),
				interpolate(startValue.right, endValue.right, fraction),
				interpolate(startValue.bottom, endValue.bottom, fraction)
			);
		}
		
		public int interpolate(int start, int end, float fraction) {
			return (int)(start + fraction * (end - start));
		}
	}
	
	/**
	 * Notify the list view after a rollback motion is over.
	 */
    class DraggingRollbackAnimationListener extends AnimatorListenerAdapter implements ValueAnimator.AnimatorUpdateListener {
    	private View _draggingView;
    	
    	public DraggingRollbackAnimationListener(View draggingView) {
			_draggingView = draggingView;
		}
    	 
		@Override public void onAnimationUpdate(ValueAnimator valueAnimator) {
			invalidate();
		}

		@Override public void onAnimationStart(Animator animation) {
			// Disabled during the rollback so no new touch or long click can start a drag on top
			// of the running one.
			DraggableListView.this.setEnabled(false);
		}

		@Override public void onAnimationEnd(Animator animation) {
			_draggingView.setVisibility(View.VISIBLE);
			// Clearing the drawable here stops dispatchDraw from painting the snapshot once the
			// real row is visible again.
			_resetDraggingState();
			DraggableListView.this.setEnabled(true);
			DraggableListView.this.invalidate();
		}
    };
	
    /**
     * It handles scroll events in respect with dragging.
     */
    private class DraggableScrollListener implements AbsListView.OnScrollListener {
        // First visible item and visible count before the last scroll, used to
        // detect whether the visible items changed.
        private int _previousFirstVisibleItem = -1;
        private int _previousVisibleItemCount = -1;
        // First visible item and visible count after the last scroll. When they
        // change, the dragged item neighbours are updated and swapped if needed.
        private int _currentFirstVisibleItem;
        private int _currentVisibleItemCount;

        @Override
        public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        	_currentFirstVisibleItem = firstVisibleItem;
    		_currentVisibleItemCount = visibleItemCount;

    		// -1 means no earlier callback: the first onScroll compares equal and triggers no
    		// swap.
    		_previousFirstVisibleItem = (_previousFirstVisibleItem == -1) ? _currentFirstVisibleItem : _previousFirstVisibleItem;
            _previousVisibleItemCount = (_previousVisibleItemCount == -1) ? _currentVisibleItemCount : _previousVisibleItemCount;

            // Rows shift under a still finger while scrolling, so neighbours are refreshed and a
            // swap is checked whenever the first or last visible index changes.
            _swapTopIfNeeded();
            _swapBottomIfNeeded();
            
            _previousFirstVisibleItem = _currentFirstVisibleItem;
            _previousVisibleItemCount = _currentVisibleItemCount;
        }

        private void _swapTopIfNeeded() {
        	if (_currentFirstVisibleItem != _previousFirstVisibleItem && _draggingInProgress && _draggingCellItemId!=AdapterView.INVALID_POSITION) {
        		_updateDraggableNeighbours();
        		_swapCellsIfNeeded();
            }
        }

        private void _swapBottomIfNeeded() {
            int currentLastVisibleItem = _currentFirstVisibleItem + _currentVisibleItemCount;
            int previousLastVisibleItem = _previousFirstVisibleItem + _previousVisibleItemCount;

            if (currentLastVisibleItem != previousLastVisibleItem && _draggingInProgress && _draggingCellItemId!=AdapterView.INVALID_POSITION) {
            	_updateDraggableNeighbours();
        		_swapCellsIfNeeded();        		
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView listView, int scrollState) {
			// Early exit: nothing to do if the listview has no visible items
			if (_currentVisibleItemCount==0) {
				return;
			}

			// In case of scroll idle, we have to check if it should complete the
			// drag & drop motion or it should scroll the listview because the
			// dragged item is near to top or bottom. In the second case we need
			// to set again on onScrollListener to keep moving it
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				if (_waitingForScrollFinish) {
					_endDragging();

				} else if (_draggingInProgress && _scrollingInProgress) {
					_scrollDraggingIfNeeded();
				}
			}
        }
    }

	private class DismissableTouchListener implements OnTouchListener {
		// Fixed properties
		private int _touchSlop;
		private int _minFlingSpeed;
		private int _maxFlingSpeed;

	    // Working values
		private int _swipeSlop;
		private View _dismissView;
		private float _dismissTouchDownX;
		private float _dismissTouchDownY;
		private int _dismissItemPosition;
		private VelocityTracker _velocityTracker;
		private int _dismissableViewWidth;
		
		public DismissableTouchListener() {
			// Creates a ViewConfiguration for the specified context using its default
			// configuration.
			ViewConfiguration vc = ViewConfiguration.get(DraggableListView.this.getContext());
			
			_touchSlop = vc.getScaledTouchSlop();
			// Swipe flings must be 16 times faster than the platform minimum fling velocity.
			_minFlingSpeed = vc.getScaledMinimumFlingVelocity() * 16;
			_maxFlingSpeed = vc.getScaledMaximumFlingVelocity();
		}

	    @Override
	    public boolean onTouch(View dismissableView, MotionEvent event) {
	    	boolean handled = false;
	    	
			// No swipe starts while the list scrolls or flings.
			if (_currentScrollState != OnScrollListener.SCROLL_STATE_IDLE) {
				return false;
			}
	    	
	        // Initial check
	        if (_dismissableViewWidth == 0) {
	        	_dismissableViewWidth = DraggableListView.this.getWidth();
	        }

	        switch (event.getActionMasked()) {
	            case MotionEvent.ACTION_DOWN: {
	                // Perform cleanup first just in case, in example when onTouch is called and a dismiss is in progress
	                _reset();
	                
	                // Raw screen coordinates, converted to list coordinates in
	                // _getChildAtCoordinates.
	                View dismissView = _getChildAtCoordinates(event.getRawX(), event.getRawY());

	                // No view under the cursore => the control must not handle the touch events
	                if (dismissView == null) {
	                	return false;
	                }

	                // If the adapter says that the swiped item is not dismissable, the control must
	                // not handle the touch events. The implementation of the adapter MUST always return
	                // a consistent response for the same item
	                // An adapter position: the list's positions count the header views first
	                final int itemPosition = DraggableListView.this.getPositionForView(dismissView) - getHeaderViewsCount();
	                
	                if (!_getConcreteAdapter().canDismiss(itemPosition)) {
	                	return false;
	                }

	                _dismissView = dismissView;
                    _dismissTouchDownX = event.getRawX();
                    _dismissTouchDownY = event.getRawY();
                    _dismissItemPosition = itemPosition;
	                _velocityTracker = VelocityTracker.obtain();
                    _velocityTracker.addMovement(event);
	                
                    // Returns false even for a candidate row, so the list still gets the down
                    // event and can scroll, click or long click. Only moves after the swipe starts
                    // are consumed.
                    return false;
	            }

	            case MotionEvent.ACTION_CANCEL: {
                    if (_dismissingInProgress) {
                        _dismissView.setTranslationX(0);
                        _dismissView.setAlpha(1f);
                    }
                        
                    _reset();
	                break;
	            }

	            case MotionEvent.ACTION_UP: {
                    // Check whether it's not a valid call
	            	if (_dismissingInProgress==false) {
	                    _reset();
	                    break;
	            	}
            		
            		final float deltaX = event.getRawX() - _dismissTouchDownX;
                    _velocityTracker.addMovement(event);
                    // Units of 1000 ms give velocities in pixels per second.
                    _velocityTracker.computeCurrentVelocity(1000);
                    float velocityX = _velocityTracker.getXVelocity();
                    float absVelocityX = Math.abs(velocityX);
                    float absVelocityY = Math.abs(_velocityTracker.getYVelocity());
                    
                    boolean dismiss = false;
                    
                    // Dismiss when dragged past half the width (integer division: 1080 gives 540),
                    // or on a mostly horizontal fling within the speed limits in the same
                    // direction as the drag.
                    if (Math.abs(deltaX) > _dismissableViewWidth / 2 && _dismissingInProgress) {
                        dismiss = true;
                    }
                    else if (_minFlingSpeed <= absVelocityX && absVelocityX <= _maxFlingSpeed
                            && absVelocityY < absVelocityX
                            && _dismissingInProgress) {
                        dismiss = (velocityX < 0) == (deltaX < 0);
                    }
                    if (dismiss && _dismissItemPosition != AdapterView.INVALID_POSITION) {
                        // Restored before the adapter change so the row does not keep the
                        // swiped-out look.
                        _dismissView.setTranslationX(0);
                        _dismissView.setAlpha(1f);
                        
                        _getConcreteAdapter().performDismiss(_dismissItemPosition);
	                }
	                else {
	                    _dismissView.animate()
	                    	.translationX(0)
	                    	.alpha(1)
	                        .setDuration(200)
	                        .setListener(null);
	                }
                    _reset();
	                break;
	            }

	            case MotionEvent.ACTION_MOVE: {
	            	if (_velocityTracker == null) {
	            		break;
	            	}
	            		
	            	_velocityTracker.addMovement(event);
	                final float deltaX = event.getRawX() - _dismissTouchDownX;
	                final float deltaY = event.getRawY() - _dismissTouchDownY;
	                // A swipe starts only after moving more than the touch slop horizontally, with
	                // vertical motion under half the horizontal.
	                if (_dismissingInProgress==false && Math.abs(deltaX) > _touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
	                	_dismissingInProgress = true;
	                    // Subtracting the slop makes the row start from 0 instead of jumping.
	                    // Example: slop 16 and deltaX 20 give translation 4.
	                    _swipeSlop = (deltaX > 0 ? _touchSlop : -_touchSlop);
	                    
	                    // The list saw the press, and must not take the release for a click or a
	                    // long click: it gets a cancel in place of the moves it won't see.
	                    MotionEvent cancelEvent = MotionEvent.obtain(event);
	                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
	                    DraggableListView.this.onTouchEvent(cancelEvent);
	                    cancelEvent.recycle();
	                }
	                
	                if (_dismissingInProgress) {
	                    _dismissView.setTranslationX(deltaX - _swipeSlop);
	                    // Alpha falls linearly and reaches 0 at half the width, the distance
	                    // threshold. Width 1000 and deltaX 250 give 0.5.
	                    _dismissView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / _dismissableViewWidth)));
	                    
	                    // Consume the touch event. From now on, we'll need to perform the cleanup on ACTION_CANCEL
	                    handled = true;
	                }
                    
                    break;
            	}
            }
	        
	        return handled;
	    }
	    
	    /**
	     * Return the item for the specified coordinate
	     */
	    private View _getChildAtCoordinates(float x, float y) {
		    int[] listViewCoords = new int[2];
		    
		    DraggableListView.this.getLocationOnScreen(listViewCoords);
			int hitX = (int) x - listViewCoords[0];
			int hitY = (int) y - listViewCoords[1];

			int childCount = DraggableListView.this.getChildCount();
			for (int i = 0; i < childCount; i++) {
			   Rect rect = new Rect();
			   View childView = DraggableListView.this.getChildAt(i);
			   
			   childView.getHitRect(rect);
			   
			   if (rect.contains(hitX, hitY)) {
			       return childView;
			   }
			}

			return null;
		}
		
	    private void _reset() {
	        if (_velocityTracker != null) {
	        	_velocityTracker.recycle();
	        	_velocityTracker = null;
	        }
	        if (_dismissView != null) {
	        	_dismissView = null;
	        	_dismissTouchDownX = 0;
	        	_dismissTouchDownY = 0;
	        	_dismissItemPosition = AdapterView.INVALID_POSITION;
	        }
	        
	        // Also clears the shared flag that blocks drag handling while a swipe runs.
	        _dismissingInProgress = false;
	    }
	}
	
    /**
     * This TouchListener is used only when drag & drop support is enabled. It
     * does not prevent the user listener to be executed if the TouchListener
     * set by user returns false.
     */
	private class DraggableTouchListener implements OnTouchListener {
		@Override
	    public boolean onTouch(View view, MotionEvent event) {
		    boolean handled = false;
		    
		    int action = event.getAction();
		    int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

			switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					// Recorded on every press, before any long click, so the first drag move
					// measures from the original press point.
					_touchDownY = (int) event.getY();
					_activePointerId = event.getPointerId(0);
					break;
						
				case MotionEvent.ACTION_MOVE: 
					// Only moves of the pointer that started the drag are followed.
					if (_draggingInProgress && event.getPointerId(pointerIndex) == _activePointerId) {
						_lastMoveEventY = (int) event.getY(event.findPointerIndex(_activePointerId));
						int relativeTouchDownY = _lastMoveEventY - _touchDownY;
						
						_draggingCellCurrentBounds.offsetTo(_draggingCellOriginalBounds.left,
							_draggingCellOriginalBounds.top + relativeTouchDownY + _totalDraggingOffset);
						_draggingCellDrawable.setBounds(_draggingCellCurrentBounds);
					
			            // Redraw
			            invalidate();
						
			            // Move an item if needed
			            _swapCellsIfNeeded();
			            
						// Scroll if needed
			            _scrollingInProgress = false;
			            _scrollDraggingIfNeeded();

						handled = true;
					}
					break;
	
				case MotionEvent.ACTION_CANCEL:
					_cancelDragging();
					break;
	
				case MotionEvent.ACTION_POINTER_UP: 
					// Lifting another finger does not end the drag.
					if (event.getPointerId(pointerIndex) == _activePointerId) {
						_endDragging();
					}
					break;
	
				case MotionEvent.ACTION_UP:
					_endDragging();
		            break;
			}

			// Down events are never consumed, so the list can still detect the long press that
			// starts a drag.
			return handled;
	    }
	}
	
    /**
     * This combined TouchListener calls the user listener first, then the
     * internal dismiss and drag & drop listeners (only when their support is
     * enabled), stopping at the first one that handles the event.
     */
	private class CombinedTouchListener implements OnTouchListener {
		private OnTouchListener _userListener = null;
		private OnTouchListener _dismissableListener = new DismissableTouchListener();
		private OnTouchListener _draggableListener = new DraggableTouchListener();

		public void setUserListener(OnTouchListener listener) {
			_userListener = listener;
		}
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// 1) Call the listener specified from user
			if (_userListener != null && _userListener.onTouch(view, event)) {
				return true;
			}
			
			// 2) Call the dismissable listener, if support is enabled
			if (DraggableListView.this.isDismissable() && _draggingInProgress == false && _dismissableListener.onTouch(view, event)) {
				return true;
			}
			
			// 3) Call the draggable listener, if support is enabled
			if (DraggableListView.this.isDraggable() && _dismissingInProgress == false && _draggableListener.onTouch(view, event)) {
				return true;
			}
			
			return false;
		}
	}

	
    /**
     * This OnItemLongClickListener is used only when drag & drop support is
     * enabled. It does not prevent the user listener to be executed if the
     * OnItemLongClickListener set by user returns false.
     */
	private class DraggableLongClickListener implements OnItemLongClickListener {
		@Override
        public boolean onItemLongClick(final AdapterView<?> adapterView, View view, int itemPosition, long itemId) {
			_totalDraggingOffset = 0;
			_draggingInProgress = true;
			
			// Bounds in list coordinates, used as the reference for all later offsets.
			_draggingCellOriginalBounds = new Rect(view.getLeft(), view.getTop(), view.getLeft()+view.getWidth(), view.getTop()+view.getHeight());
			_draggingCellCurrentBounds = new Rect(_draggingCellOriginalBounds);
			_draggingCellItemId = itemId;
			
			_aboveCellItemId = getAdapter().getItemId(itemPosition - 1);			
			_belowCellItemId = getAdapter().getItemId(itemPosition + 1);
			_draggingCellDrawable = _getCellDrawable(view);
            _draggingCellDrawable.setBounds(_draggingCellOriginalBounds);
            
			// The real row is hidden so only the floating snapshot is seen. Returning true
			// consumes the long click.
			view.setVisibility(View.INVISIBLE);
			
			// Consume the long click event
			return true;
		}
		
		private BitmapDrawable _getCellDrawable(View view) {
			int w = view.getWidth();
	        int h = view.getHeight();

	        // The row must have non-zero width and height, or createBitmap throws.
	        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	        Canvas c = new Canvas(b);
	        view.draw(c);
	        
	        Paint myPaint = new Paint();
	        myPaint.setStyle(Paint.Style.STROKE);
	        // The stroke is centred on the bitmap edge, so only about half of its width is
	        // visible.
	        myPaint.setStrokeWidth(15.0f);
	        myPaint.setColor(Color.BLACK);

	        Canvas canvas = new Canvas(b);
	        canvas.drawBitmap(b, 0, 0, null);
	        
	        // Draw a border around the cell
	        canvas.drawRect(new Rect(0, 0, w, h), myPaint);
	        
	        return new BitmapDrawable(getResources(), b);
		}
	};
	
    /**
     * This combined OnItemLongClickListener is used to call user listener and
     * then internal listener (only when draggable support is enabled). This
     * makes the internal listener working also if user sets its own listener.
     */
	private class CombinedLongClickListener implements OnItemLongClickListener {
		private OnItemLongClickListener _userListener = null;
		private OnItemLongClickListener _draggableListener = new DraggableLongClickListener();

		public void setUserListener(OnItemLongClickListener listener) {
			_userListener = listener;
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view, int itemPosition, long itemId) {
			// 1) Call the listener specified from user
			if (_userListener != null && _userListener.onItemLongClick(adapterView, view, itemPosition, itemId)) {
				return true;
			}
			
			// 2) Call the draggable long click listener, if support is enabled
			if (DraggableListView.this.isDraggable() && _dismissingInProgress == false && _draggableListener.onItemLongClick(adapterView, view, itemPosition, itemId)) {
				return true;
			}
			
			return false;
		}
	};
	
    /**
     * This combined OnScrollListener is used to call user listener and then
     * internal listener (only when draggable support is enabled). This makes
     * the internal listener working also if user sets its own listener.
     */
	private class CombinedScrollListener implements OnScrollListener {
		private OnScrollListener _userListener = null;
		private OnScrollListener _draggableListener = new DraggableScrollListener();

		public void setUserListener(OnScrollListener listener) {
			_userListener = listener;
		}

		@Override
		public void onScrollStateChanged(AbsListView absListView, int scrollState) {
			// Stored before any listener runs, so _endDragging and the dismiss listener see the
			// new state.
			_currentScrollState = scrollState;

			// 1) Call the listener specified from user
			if (_userListener != null) {
				_userListener.onScrollStateChanged(absListView, scrollState);
			}
			
			// 2) Call the draggable scroll listener, if support is enabled
			if (DraggableListView.this.isDraggable() && _dismissingInProgress==false) {
				_draggableListener.onScrollStateChanged(absListView, scrollState);
			}
		}

		@Override
		public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// 1) Call the listener specified from user
			if (_userListener != null) {
				_userListener.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
			}
			
			// 2) Call the draggable scroll listener, if support is enabled
			if (DraggableListView.this.isDraggable() && _dismissingInProgress==false) {
				_draggableListener.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}
	}
}
