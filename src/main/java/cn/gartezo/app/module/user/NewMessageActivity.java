package cn.gartezo.app.module.user;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.db.DatabaseManager;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.model.MessageCounter;
import cn.gartezo.app.model.event.UnreadPraiseEvent;
import cn.gartezo.app.model.event.UnreadCommentEvent;
import cn.gartezo.app.model.event.UnreadChangedEvent;
import cn.gartezo.app.model.event.UnreadMessageCenterEvent;
import cn.gartezo.app.module.easechat.ChatActivity;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.widget.EaseConversationList;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NewMessageActivity extends BaseActivity {
	private CustomTitleBar customTitleBar;
	private PtrFrameLayout refreshLayout;
    protected EaseConversationList conversationList;
    protected List<EMConversation> conversations = new ArrayList<EMConversation>();

    private ImageView praiseTip;
    private ImageView commentTip;
    private ImageView messageCenterTip;

    protected boolean dataLoaded;

    protected boolean conflict;

    protected FrameLayout errorView;

    private EMMessageListener messageListener;

	@Override
	public String getPageName() {
		return "NewMessageActivity";
	}

    // shows or hides the error view when the connection state changes
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
			switch (msg.what) {

				case 0:
					showErrorView();
					break;
				case 1:
					hideErrorView();
					break;
			}

        }
    };

	private EventBus eventBus;

	// to hide current error view
	protected void hideErrorView() {
		errorView.setVisibility(View.GONE);
	}

	// to show current error view
	protected void showErrorView() {

		errorView.setVisibility(View.VISIBLE);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

		eventBus = EventBus.getDefault();
		eventBus.register(this);

        customTitleBar = titleBar;
        customTitleBar.setTitle("消息");
        setContentFromLayout(R.layout.new_message_activity);

		errorView = (FrameLayout) findViewById(R.id.fl_error_view);
        conversationList = (EaseConversationList) findViewById(R.id.list);
		refreshLayout = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
		MaterialHeader header = new MaterialHeader(context);
		int[] colors = getResources().getIntArray(R.array.google_colors);
		header.setColorSchemeColors(colors);
		header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
		header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15.0F), 0, in.srain.cube.util.LocalDisplay.dp2px(15.0F));
		header.setPtrFrameLayout(refreshLayout);
		refreshLayout.setPinContent(true);
		refreshLayout.setDurationToClose(100);
		refreshLayout.setDurationToCloseHeader(100);
		refreshLayout.setLoadingMinTime(600);
		refreshLayout.setHeaderView(header);
		refreshLayout.addPtrUIHandler(header);
		refreshLayout.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, conversationList, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				refreshConversations();
			}
		});

        View headerView = View.inflate(context, R.layout.message_header_view, null);
        LinearLayout praiseLayout = (LinearLayout) headerView.findViewById(R.id.ll_btn_get_praise);
        LinearLayout commentLayout = (LinearLayout) headerView.findViewById(R.id.ll_btn_get_comment);
        LinearLayout messageCenterLayout = (LinearLayout) headerView.findViewById(R.id.ll_btn_message_center);
        praiseTip = (ImageView)headerView.findViewById(R.id.iv_praise_tip);
        commentTip = (ImageView)headerView.findViewById(R.id.iv_comment_tip);
        messageCenterTip = (ImageView)headerView.findViewById(R.id.iv_message_center_tip);


		final MyApplication app = MyApplication.getInstance();
		app.hasUnread = false;
		eventBus.post(new UnreadChangedEvent(false));

		if (app.hasUnreadMessage) {
			praiseTip.setVisibility(View.VISIBLE);
		}
		else {
			praiseTip.setVisibility(View.GONE);
		}

		if (app.hasUnreadNotice) {
			commentTip.setVisibility(View.VISIBLE);
		}
		else {
			commentTip.setVisibility(View.GONE);
		}

		if (app.hasUnreadOther) {
			messageCenterTip.setVisibility(View.VISIBLE);
		}
		else {
			messageCenterTip.setVisibility(View.GONE);
		}

        praiseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				app.hasUnreadMessage = false;
                praiseTip.setVisibility(View.GONE);
				Intent intent = new Intent(context, MyMessageListActivity.class);
				intent.putExtra("type", 1);
				startActivity(intent);
				DatabaseManager databaseManager = new DatabaseManager(context);
				MessageCounter counter = databaseManager.getMessageCounter();
				counter.praiseCount = 0;
				databaseManager.saveMessageCounter(counter);
				databaseManager.db.close();
            }
        });

		commentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                commentTip.setVisibility(View.GONE);
				app.hasUnreadNotice = false;
				Intent intent = new Intent(context, MyMessageListActivity.class);
				intent.putExtra("type", 2);
				startActivity(intent);
				DatabaseManager databaseManager = new DatabaseManager(context);
				MessageCounter counter = databaseManager.getMessageCounter();
				counter.commentCount = 0;
				databaseManager.saveMessageCounter(counter);
				databaseManager.db.close();
			}
		});

		messageCenterLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                messageCenterTip.setVisibility(View.GONE);
				app.hasUnreadOther = false;
				Intent intent = new Intent(context, MyMessageListActivity.class);
				intent.putExtra("type", 3);
				startActivity(intent);
				DatabaseManager databaseManager = new DatabaseManager(context);
				MessageCounter counter = databaseManager.getMessageCounter();
				counter.messageCenterCount = 0;
				databaseManager.saveMessageCounter(counter);
				databaseManager.db.close();
			}
		});

		SwipeMenuCreator menuCreator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(context);
				deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
				deleteItem.setTitle("删除");
				deleteItem.setTitleSize(16);
				deleteItem.setTitleColor(Color.WHITE);
				deleteItem.setWidth(in.srain.cube.util.LocalDisplay.dp2px(90.0F));
				menu.addMenuItem(deleteItem);
			}
		};

		conversationList.setMenuCreator(menuCreator);
		conversationList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				EMConversation item = conversationList.getItem(position);
				EMClient.getInstance().chatManager().deleteConversation(item.getUserName(), true);
				conversations.remove(item);
				conversationList.refresh();
				return false;
			}
		});

        conversationList.addHeaderView(headerView);
        conversationList.init(conversations);
		// register connection listener
        EMClient.getInstance().addConnectionListener(connectionListener);

        conversationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				EMConversation conversation = (EMConversation)adapterView.getAdapter().getItem(position);
				if (conversation == null)
					return;
				Intent intent = new Intent(context, ChatActivity.class);
				if (conversation.isGroup()) {
					intent.putExtra("userId", conversation.getUserName());
					if (conversation.getType() == EMConversation.EMConversationType.ChatRoom) {
						// it's a chat room
						intent.putExtra("chatType", 3);
					} else {
						intent.putExtra("chatType", 2);
					}
				} else {
					String username = conversation.getUserName();
					if (username.equals(EMClient.getInstance().getCurrentUser()))
						return;
					intent.putExtra("userId", username);
				}
				startActivity(intent);
			}
		});

		messageListener = new EMMessageListener() {

			@Override
			public void onMessageReceived(List<EMMessage> messages) {
				refreshConversations();
			}

			@Override
			public void onCmdMessageReceived(List<EMMessage> messages) {
			}

			@Override
			public void onMessageReadAckReceived(List<EMMessage> messages) {
				refreshConversations();
			}

			@Override
			public void onMessageDeliveryAckReceived(List<EMMessage> message) {
				refreshConversations();
			}

			@Override
			public void onMessageChanged(EMMessage message, Object change) {
				refreshConversations();
			}
		};

		EMClient.getInstance().chatManager().addMessageListener(messageListener);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(UnreadPraiseEvent event) {
		praiseTip.setVisibility(View.VISIBLE);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(UnreadCommentEvent event) {
		commentTip.setVisibility(View.VISIBLE);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(UnreadMessageCenterEvent event) {
		messageCenterTip.setVisibility(View.VISIBLE);
	}

    /**
     * get conversation list
     *
     * @return conversations that have messages, newest first
     */
    private List<EMConversation> loadConversations() {
        // get all conversations
        Map<String, EMConversation> conversations = EMClient.getInstance().chatManager().getAllConversations();
        List<Pair<Long,EMConversation>> sortList = new ArrayList<Pair<Long, EMConversation>>();
        synchronized (conversations) {
        	for (EMConversation conversation : conversations.values()) {
				if (conversation.getAllMessages().size() != 0) {
					sortList.add(new Pair<Long, EMConversation>(conversation.getLastMessage().getMsgTime(), conversation));
				}
			}
        }

        try {
        	sortConversationByLastChatTime(sortList);
		} catch (Exception e) {
			e.printStackTrace();
		}

        List<EMConversation> list = new ArrayList<EMConversation>();
        for (Pair<Long, EMConversation> sortItem : sortList) {
        	list.add(sortItem.second);
        }
        return list;
    }

    /**
     * sort conversations according time stamp of last message
     * @param conversationList
     */
    private void sortConversationByLastChatTime(List<Pair<Long, EMConversation>> conversationList) {
		Collections.sort(conversationList, new Comparator<Pair<Long, EMConversation>>() {
			@Override
			public int compare(final Pair<Long, EMConversation> con1, final Pair<Long, EMConversation> con2) {
				if (con1.first.equals(con2.first)){
					return 0;
				}else if(con2.first > con1.first){
					return 1;
				}else{
					return -1;
				}
			}
		});
	}

    protected EMConnectionListener connectionListener = new EMConnectionListener() {
        @Override
        public void onDisconnected(final int error) {
            if(error == 207 || error == 206) {
                conflict = true;
            }
            else {
				handler.sendEmptyMessage(0);
            }
        }

        @Override
        public void onConnected() {
            handler.sendEmptyMessage(1);
        }
    };

    public void refreshConversations() {
        conversations.clear();
        conversations.addAll(loadConversations());
        conversationList.refresh();
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.refreshComplete();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!dataLoaded) {
        	refreshConversations();
        }
    }

    @Override
    public void onDestroy() {
		eventBus.unregister(this);
        EMClient.getInstance().removeConnectionListener(connectionListener);
		EMClient.getInstance().chatManager().removeMessageListener(messageListener);
        connectionListener = null;
		messageListener = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(conflict){
			outState.putBoolean("isConflict", true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }
}
