/*
 * Shows a three-page introduction in a dialog whose page icons and texts depend on the user role
 * stored in preferences. createContentView inflates the layout, builds a RolePagerAdapter from
 * that role string, and wires the next button and a page-change listener to the pager. Swiping or
 * pressing next changes the page, and each page selection then updates the button label through
 * updateNextLabel and the radio tab through selectTab, which keeps the three in step. On the last
 * page the button dismisses the dialog instead of advancing.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.aldevex.BaseApplication;
import com.aldevex.DrawableIds;
import com.aldevex.R;

public class IntroPagerFragment extends BaseDialogFragment
{
	/**
	 * Also returned as the screen title by getScreenTitle.
	 */
	public static final String TAG = IntroPagerFragment.class.getSimpleName();

	ViewPager pager;
	PagerAdapter adapter;
	TextView nextButton;
	RadioGroup tabGroup;

	public static IntroPagerFragment newInstance() {
		IntroPagerFragment f = new IntroPagerFragment();
		f.setAlertDialogMode(true);
		return f;
	}

	@Override
	public String getScreenTitle() {
		return TAG;
	}

	/**
	 * Maps pager positions 0, 1 and 2 to the three radio buttons; any other position leaves resId
	 * at 0, so the checked button stays as it was.
	 */
	void selectTab(int position) {
		if (tabGroup != null) {
			int resId = 0;

			switch (position) {
				case 0:
					resId = R.id.tabAgent;
					break;
				case 1:
					resId = R.id.tabIdxMember;
					break;
				case 2:
					resId = R.id.tabListHubMember;
					break;
			}
			if (resId != 0) {
				tabGroup.check(resId);
			}
		}
	}

	void updateNextLabel(int position) {
		if (nextButton != null && adapter != null) {
			// With the adapter's fixed count of 3, positions 0 and 1 show the next label and
			// position 2 shows the done label.
			if (position < adapter.getCount() -1) {
	            nextButton.setText(R.string.introNext);
			} else {
	            nextButton.setText(R.string.introDone);
			}
		}
	}

	@Override
	public int getTabId() {
		return 0;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.intro_pager, container, false);

		if (view != null) {
			// A missing role yields an empty string, which RolePagerAdapter handles like any other
			// unrecognised value.
			String role = BaseApplication.getPreferences().getString("role", "");

	        nextButton = (TextView) view.findViewById(R.id.nextButton);
	        tabGroup = (RadioGroup) view.findViewById(R.id.tabGroup);
	        pager = (ViewPager) view.findViewById(R.id.pager);

	        adapter = new RolePagerAdapter(role);
	        if (nextButton != null) {
	            nextButton.setOnClickListener(new View.OnClickListener()
	            {
	                @Override
	                public void onClick(View v)
	                {
	                    if (pager != null)
	                    {
	                        int pos = pager.getCurrentItem();

	                        // Uses the same last-page test as updateNextLabel, so the button
	                        // dismisses exactly when its label reads done.
	                        if (pos < adapter.getCount()-1)
	                        {
	                            pager.setCurrentItem(pos + 1);
	                        }
	                        else
	                        {
	                            dismiss();
	                        }
	                    }
	                }
	            });
	        }

	        if (pager != null) {
		        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}

					public void onPageSelected(int position) {
						updateNextLabel(position);
						selectTab(position);
					}

					public void onPageScrollStateChanged(int state) {
					}
		        });

		        pager.setAdapter(adapter);
		    }
		}
		return view;
	}

	/**
	 * Supplies exactly three intro pages for every role, choosing each page's icon, title and
	 * description from the role index and the position.
	 */
	class RolePagerAdapter extends PagerAdapter {

		int role;
		SparseArray<View> views;

		public RolePagerAdapter(String userRole) {
			// role keeps its int default of 0 for any other string, including an empty one, so
			// unknown roles get the same texts and icons as agent.
			if ("agent".equals(userRole)) {
				role = 0;
			} else if ("idxMember".equals(userRole)) {
				role = 1;
			} else if ("listHubMember".equals(userRole)) {
				role = 2;
			}

			views = new SparseArray<View>();
        }

		public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem returned as its key, and drops its entry
            // from views.
            container.removeView((View)object);
            views.remove(position);
        }

        public int getCount() {
            return 3;
        }

        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the inflated page view
            // itself as the key object.
            return view == object;
        }

        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            View view = inflater.inflate(R.layout.intro_page, container, false);
            TextView textView;
	        ImageView image;
            int resId = 0;
            int iconId = DrawableIds.genericIcon;
            int index = position;

            // Icon choice: position 0 gets agentIcon, position 1 gets listHubIcon for role 2 and
            // idxMemberIcon otherwise, and position 2 keeps genericIcon.
            if (position == 0) {
                iconId = DrawableIds.agentIcon;
            } else if (position == 1) {
				if (role == 2) {
					iconId = DrawableIds.listHubIcon;
				} else {
					iconId = DrawableIds.idxMemberIcon;
				}
            }

            // Title choice: role 2 changes page 1 and role 0 changes page 2; for example role 2 on
            // position 2 gets introThirdTitle with the generic icon.
            if (index == 0) {
                resId = R.string.introFirstTitle;
            } else if (index == 1) {
                resId = role == 2 ? R.string.introSecondTitleListHub : R.string.introSecondTitle;
            } else {
                resId = R.string.introThirdTitle;
	            if (role == 0) {
	                resId = R.string.introThirdTitleAgent;
	            }
            }

            textView = (TextView) view.findViewById(R.id.titleText);

            if (textView != null) {
                textView.setText(resId);
            }

            // resId is reused for the description once the title has been set; role 0 changes
            // pages 1 and 2, role 1 only page 2, and role 2 none.
            switch (index) {
                case 0:
                    resId = R.string.introFirstDescription;
                    break;
                case 1:
                    resId = role == 0 ? R.string.introSecondDescriptionAgent : R.string.introSecondDescription;
                    break;
                default:
                    resId = R.string.introThirdDescription;
                    if (role == 0) {
                        resId = R.string.introThirdDescriptionAgent;
                    } else if (role == 1) {
                        resId = R.string.introThirdDescriptionIdxMember;
                    }
                    break;
            }

			image = (ImageView) view.findViewById(R.id.icon);
			if (image != null) {
				image.setImageResource(iconId);
			}

			textView = (TextView) view.findViewById(R.id.descriptionText);
            if (textView != null) {
                textView.setText(resId);
            }

            // PagerAdapter requires instantiateItem to add the page to the container itself.
            container.addView(view);
            views.put(position, view);

            return view;
        }
    }
}
