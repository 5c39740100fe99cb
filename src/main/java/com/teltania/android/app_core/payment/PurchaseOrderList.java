/*
 * Keeps an in-memory, ordered list of purchase orders, indexed by order number, and fills it
 * through background loads that try the server first and fall back to the local order store.
 * loadOrderList and loadOrder first tell listeners that loading started, then run a LoadOrderTask
 * whose doInBackground fetches orders, attaches buyer and seller users and, if asked, posts, and
 * saves server results locally. Its onPostExecute merges the results through addOrUpdate and
 * reports success or failure to the list or event listeners. addOrUpdate keeps pending orders
 * ahead of the rest, newest first within each group, and tells insert listeners the index of each
 * new order.
 */
package com.teltania.android.app_core.payment;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.teltania.android.app_core.api.PostApi;
import com.teltania.android.app_core.api.PurchaseApi;
import com.teltania.android.app_core.api.ApiErrors.ApiException;
import com.teltania.android.app_core.dao.PurchaseOrderDao;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.postupload.PostHelper;
import com.teltania.android.app_core.postupload.PostHelperException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class PurchaseOrderList extends ArrayList<PurchaseOrder> {
    public static int MODE_LIST = 1;
    public static int MODE_SINGLE = 2;

    /**
     * Maps each order number to the same object held in the list; addOrUpdate uses it to tell new
     * orders from updates, and it is cleared together with the list when a page at offset 0
     * arrives.
     */
    Hashtable<String, PurchaseOrder> ordersByNo = new Hashtable<>();

    /**
     * True from the start of doInBackground until onPostExecute delivers that task's result.
     */
    boolean loading = false;
    /**
     * Both are set only after a successful list load; total is the offset for the next page, e.g.
     * 28 after a page at offset 20 that kept 8 orders.
     */
    boolean hasMore;
    int total;

    public interface OrderInsertListener {
        void onOrderInserted(PurchaseOrder order, int idx);
    }

    List<OrderInsertListener> insertListeners = new ArrayList<>();

    /**
     * Registers the listener once; adding an equal listener again has no effect.
     */
    public void addInsertListener(OrderInsertListener l) {
        if (!insertListeners.contains(l)) {
            insertListeners.add(l);
        }
    }

    /**
     * Callbacks for loadOrderList; userId, role and offset repeat the request so a listener can
     * match a callback to the page it asked for.
     */
    public interface OrderListListener {
        void onListStarted(int userId, int role, int offset);

        void onListFailed(int error, String msg, int userId, int role, int offset);

        void onListLoaded(int count, boolean hasMore, int mode, int userId, int role);
    }

    List<OrderListListener> listListeners = new ArrayList<>();

    public void addListListener(OrderListListener l) {
        if (!listListeners.contains(l)) {
            listListeners.add(l);
        }
    }

    /**
     * Callbacks for loadOrder, keyed by the requesting user's id, role and order number.
     */
    public interface OrderEventListener {
        void onOrderFailed(int error, String msg, int userId, int role, String orderNo);

        void onOrderStarted(int userId, int role, String orderNo);

        void onOrderLoaded(int userId, int role, String orderNo);
    }

    List<OrderEventListener> eventListeners = new ArrayList<>();

    public void addEventListener(OrderEventListener l) {
        if (!eventListeners.contains(l)) {
            eventListeners.add(l);
        }
    }

    /**
     * Inserts an unknown order at its sorted position or copies status and review fields onto the
     * already held instance, so references to it stay valid; insert listeners hear only of new
     * orders.
     */
    public void addOrUpdate(PurchaseOrder order) {
        Log.d("PurchaseOrderList", "figure out insert idx, order isopen:" + order.isPending() + ", orderno:" + order.getOrderNo());
        // Lookup by order number, so a second order with the same number updates rather than
        // duplicates.
        PurchaseOrder existedOrder = ordersByNo.get(order.getOrderNo());
        if (existedOrder == null) {
            int idx;
            // The scan stops at the first item the new order must precede; if none, idx ends at
            // size() and the order is appended. Equal timestamps never break, so ties go after
            // existing items.
            for (idx = 0; idx < this.size(); idx++) {
                Log.d("PurchaseOrderList", "compare list item at idx: " + idx + ", list order isopen:" + order.isPending() + ",orderno:" + order.getOrderNo());
                PurchaseOrder item = this.get(idx);
                // A pending order goes before the first non-pending item or the first pending item
                // with an older timestamp, e.g. new pending at 500 into [pending 700, pending 300,
                // done 900] lands at index 1.
                if (order.isPending()) {
                    if (!item.isPending()) {
                        Log.d("PurchaseOrderList", "hit 2");
                        break;
                    }
                    if (order.getTimestamp() > item.getTimestamp()) {
                        Log.d("PurchaseOrderList", "hit 1");
                        break;
                    }
                } else if (!item.isPending()) {
                    if (order.getTimestamp() > item.getTimestamp()) {
                        Log.d("PurchaseOrderList", "hit 3");
                        break;
                    }
                }
            }
            this.add(idx, order);
            ordersByNo.put(order.getOrderNo(), order);
            notifyInserted(order, idx);
        } else {
            // Only status and the two review scores and comments are refreshed; other fields of
            // the held order keep their earlier values.
            existedOrder.setStatus(order.getStatus());
            existedOrder.setBuyerReviewScore(order.getBuyerReviewScore());
            existedOrder.setSellerReviewScore(order.getSellerReviewScore());
            existedOrder.setBuyerReviewComment(order.getBuyerReviewComment());
            existedOrder.setSellerReviewComment(order.getSellerReviewComment());
            existedOrder.notifyClosed();
        }
    }

    /**
     * Searches the in-memory list, then the local store; an order found locally gets buyer and
     * seller users built from its stored fields and is inserted through addOrUpdate, which fires
     * insert listeners. orderNo must be non-null.
     */
    public PurchaseOrder findOrder(String orderNo) {
        for (PurchaseOrder item : this) {
            if (orderNo.equals(item.getOrderNo())) {
                return item;
            }
        }
        PurchaseOrder order = PurchaseOrderDao.findOrderByNo(orderNo);
        if (order != null) {
            User user = new User();
            user.setUserId(order.getBuyerUserId());
            user.setNickname(order.getBuyerNick());
            user.setAvatar(order.getBuyerAvatar());
            user.setAvatarUrl(order.getBuyerAvatarUrl());
            order.setBuyer(user);

            user = new User();
            user.setUserId(order.getSellerUserId());
            user.setNickname(order.getSellerNick());
            user.setAvatar(order.getSellerAvatar());
            user.setAvatarUrl(order.getSellerAvatarUrl());
            order.setSeller(user);

            // Adds the stored order to the list so the next lookup finds it in memory.
            addOrUpdate(order);
        }
        return order;
    }

    /**
     * Requests one order by number in the background; user must be non-null, otherSide becomes the
     * counterpart user on the loaded order.
     */
    public void loadOrder(User user, User otherSide, int role, String orderNo) {
        Log.d("PurchaseOrderList", "load order no:" + orderNo);
        LoadRequest request = new LoadRequest();
        request.mode = MODE_SINGLE;
        request.orderNo = orderNo;

        request.user = user;
        request.otherUser = otherSide;
        request.role = role;
        // Listeners hear the start before the task runs, so start always precedes the loaded or
        // failed callback.
        notifyOrderStarted(user.getUserId(), role, orderNo);
        new LoadOrderTask().execute(request);
    }

    /**
     * Requests one page of orders from offset; offset 0 replaces the whole list when the result
     * arrives, any other offset adds to it.
     */
    public void loadOrderList(int role, User user, User otherSide, int offset, boolean loadPosts) {
        LoadRequest request = new LoadRequest();
        request.mode = MODE_LIST;
        request.loadPosts = loadPosts;

        request.role = role;
        request.user = user;
        request.otherUser = otherSide;
        request.offset = offset;
        notifyListStarted(user.getUserId(), role, offset);

        new LoadOrderTask().execute(request);
    }

    /**
     * Each notify method copies its listener list first, so a listener may add or remove listeners
     * inside its callback without disturbing the loop.
     */
    void notifyOrderStarted(int k, int role, String orderNo) {
        ArrayList<OrderEventListener> listeners = new ArrayList<>();
        listeners.addAll(eventListeners);

        for (OrderEventListener l : listeners) {
            l.onOrderStarted(k, role, orderNo);
        }
    }

    void notifyOrderLoaded(int k, int role, String orderNo) {
        ArrayList<OrderEventListener> listeners = new ArrayList<>();
        listeners.addAll(eventListeners);

        for (OrderEventListener l : listeners) {
            l.onOrderLoaded(k, role, orderNo);
        }
    }

    void notifyOrderFailed(int error, String msg, int k, int role, String orderNo) {
        ArrayList<OrderEventListener> listeners = new ArrayList<>();
        listeners.addAll(eventListeners);

        for (OrderEventListener l : listeners) {
            l.onOrderFailed(error, msg, k, role, orderNo);
        }
    }

    /**
     * Called only for orders newly inserted by addOrUpdate, with the index they now occupy.
     */
    void notifyInserted(PurchaseOrder order, int idx) {
        ArrayList<OrderInsertListener> listeners = new ArrayList<>();
        listeners.addAll(insertListeners);

        for (OrderInsertListener l : listeners) {
            l.onOrderInserted(order, idx);
        }
    }

    void notifyListStarted(int k, int role, int offset) {
        ArrayList<OrderListListener> listeners = new ArrayList<>();
        listeners.addAll(listListeners);

        for (OrderListListener l : listeners) {
            l.onListStarted(k, role, offset);
        }
    }

    void notifyListFailed(int error, String msg, int k, int role, int offset) {
        ArrayList<OrderListListener> listeners = new ArrayList<>();
        listeners.addAll(listListeners);

        for (OrderListListener l : listeners) {
            l.onListFailed(error, msg, k, role, offset);
        }
    }

    void notifyListLoaded(int count, boolean more, int mode, int k, int role) {
        ArrayList<OrderListListener> listeners = new ArrayList<>();
        listeners.addAll(listListeners);

        for (OrderListListener l : listeners) {
            l.onListLoaded(count, more, mode, k, role);
        }
    }


    /**
     * Parameters of one background load; mode selects between the list fields (offset, loadPosts)
     * and orderNo.
     */
    class LoadRequest {
        public int mode;

        public String orderNo;
        public int offset, role;
        public User user;
        public User otherUser;
        public boolean loadPosts = false;
    }

    /**
     * Outcome of a load: code 0 means success, with result holding an ArrayList of orders in list
     * mode or one order in single mode; single mode fails with 1 (server error and no local copy),
     * 2 (server returned none) or 3 (empty order number), and an unknown mode gives -1.
     */
    class LoadResult {
        LoadRequest request;
        int code;
        String message;
        Object result;
        boolean hasMore;
        int nextOffset;
    }


    /**
     * Does the network and storage work off the main thread in doInBackground and touches the list
     * and listeners in onPostExecute.
     */
    class LoadOrderTask extends AsyncTask<LoadRequest, Integer, LoadResult> {

        @Override
        protected LoadResult doInBackground(LoadRequest[] params) {
            loading = true;
            LoadRequest request = params[0];

            if (request.mode == MODE_LIST) {
                Log.d("PurchaseOrderList", "start loading purchase order list...");
                boolean offline = false;
                ArrayList<PurchaseOrder> orders = new ArrayList<>();
                boolean hasMore;
                try {
                    // A missing otherUser is passed as id 0; the call fills orders and returns
                    // whether more pages exist.
                    hasMore = PurchaseApi.queryPostOrderList(request.role, request.user.getUserId(), request.user.getLoginToken(), request.otherUser == null ? 0 : request.otherUser.getUserId(),
                            request.offset, orders);
                    Log.d("PurchaseOrderList", "purchase order list loaded from server");
                } catch (ApiException e) {
                    Log.d("PurchaseOrderList", "load order from server failed, try offline data");
                    offline = true;

                    // On any API failure the partially filled list is replaced by up to 10 locally
                    // stored orders from the same offset.
                    orders = PurchaseOrderDao.listOrders(request.user.getUserId(), request.otherUser == null ? 0 : request.otherUser.getUserId(), request.role, request.offset, 10);
                    // With no server answer, a full page of 10 is taken as a sign of more, e.g. 10
                    // rows gives true, 7 gives false.
                    hasMore = orders.size() == 10;
                    Log.d("PurchaseOrderList", "purchase order list loaded from local storage");
                }

                Log.d("PurchaseOrderList", "Assembling user meta...");
                for (PurchaseOrder order : orders) {
                    // The requesting user fills their own side; the other side is otherUser if
                    // given, else a user built from the order's stored fields. Orders where the
                    // user is neither party get no users set.
                    if (order.getSellerUserId() == request.user.getUserId()) {
                        order.setSeller(request.user);
                        if (request.otherUser != null) {
                            order.setBuyer(request.otherUser);
                        } else {
                            User user = new User();
                            user.setUserId(order.getBuyerUserId());
                            user.setNickname(order.getBuyerNick());
                            user.setAvatar(order.getBuyerAvatar());
                            user.setAvatarUrl(order.getBuyerAvatarUrl());
                            order.setBuyer(user);
                        }
                    } else if (order.getBuyerUserId() == request.user.getUserId()) {
                        order.setBuyer(request.user);
                        if (request.otherUser != null) {
                            order.setSeller(request.otherUser);
                        } else {
                            User user = new User();
                            user.setUserId(order.getSellerUserId());
                            user.setNickname(order.getSellerNick());
                            user.setAvatar(order.getSellerAvatar());
                            user.setAvatarUrl(order.getSellerAvatarUrl());
                            order.setSeller(user);
                        }
                    }

                    // Only server results are saved; offline ones came from the store already.
                    if (!offline) {
                        PurchaseOrderDao.saveOrder(order);
                    }
                }

                if (request.loadPosts) {
                    Log.d("PurchaseOrderList", "Assembling post meta...");
                    ArrayList<Integer> idList = new ArrayList<>();
                    Hashtable<Integer, Post> postMap = new Hashtable<>();
                    for (PurchaseOrder order : orders) {
                        // Orders without a positive post id get no post lookup; posts are first
                        // read locally, cached in postMap so each id is read once, and ids still
                        // missing are queued once for a single server batch.
                        if (order.getPostId() <= 0) {
                            continue;
                        }
                        Post post = postMap.get(order.getPostId());
                        if (post == null) {
                            try {
                                Log.d("PurchaseOrderList", "retrieve post meta from local storage, postid:" + order.getPostId());
                                post = PostHelper.loadPost(order.getPostId());
                            } catch (PostHelperException e) {
                                Log.e("PurchaseOrderList", "error getting offline post", e);
                            }

                            if (post == null) {
                                if (!idList.contains(order.getPostId())) {
                                    Log.d("PurchaseOrderList", "offline post not exist, add to list to load from server:" + order.getPostId());
                                    idList.add(order.getPostId());
                                }
                            } else {
                                postMap.put(post.getId(), post);
                            }
                        }
                        if (post != null) {
                            Log.d("PurchaseOrderList", "offline post retrieved, set to order:" + order.getPostId());
                            order.setPost(post);
                        }
                    }

                    // One batch request for all missing posts; if it fails, an empty map leaves
                    // those orders without a post.
                    if (idList.size() > 0) {
                        //load from server
                        Hashtable<Integer, Post> postList;
                        try {
                            postList = PostApi.getPostsByIds(idList);
                            Log.d("PurchaseOrderList", "post meta loaded from server");
                        } catch (ApiException e) {
                            Log.e("PurchaseOrderList", "load post from server failed", e);
                            postList = new Hashtable<>();
                        }

                        for (PurchaseOrder order : orders) {
                            if (order.getPostId() <= 0) {
                                continue;
                            }
                            if (order.getPost() == null) {
                                Post post = postList.get(order.getPostId());
                                if (post != null) {
                                    order.setPost(post);
                                }
                            }
                        }
                    }
                }

                // Iterates a copy so orders can be removed from the original without a
                // ConcurrentModificationException; orders with no positive post id are always
                // dropped, and with loadPosts so are orders whose post could not be found.
                ArrayList<PurchaseOrder> list = new ArrayList<>();
                list.addAll(orders);
                for (PurchaseOrder order : list) {
                    if (order.getPostId() <= 0) {
                        orders.remove(order);
                    }
                    if (request.loadPosts) {
                        if (order.getPost() == null) {
                            orders.remove(order);
                        }
                    }
                }
                LoadResult result = new LoadResult();
                result.request = request;
                result.code = 0;
                result.message = "";
                result.result = orders;
                result.hasMore = hasMore;
                // Counts only the orders kept after filtering, e.g. offset 20 with 10 fetched and
                // 2 dropped gives 28.
                result.nextOffset = request.offset + orders.size();
                return result;
            } else if (request.mode == MODE_SINGLE) {
                // An empty or null number is rejected before findOrder, which would throw on a
                // null number.
                if (TextUtils.isEmpty(request.orderNo)) {
                    Log.e("PurchaseOrderList", "can't find order from server");
                    LoadResult result = new LoadResult();
                    result.request = request;
                    result.code = 3;
                    result.message = "order not found";
                    return result;
                }
                boolean offline = false;
                // The in-memory list and local store are tried before the server; a hit here skips
                // the network and is still saved back below.
                PurchaseOrder order = findOrder(request.orderNo);
                if (order == null) {
                    try {
                        order = PurchaseApi.queryOrder(request.orderNo, "", request.user.getUserId(), request.user.getLoginToken());
                    } catch (ApiException e) {
                        Log.e("PurchaseOrderList", "load purchase order from server error, try offline order", e);

                        // If the server call fails, the local store is checked once more and its
                        // absence ends the load with code 1 and the exception message.
                        order = PurchaseOrderDao.findOrderByNo(request.orderNo);
                        offline = true;

                        if (order == null) {
                            LoadResult result = new LoadResult();
                            result.request = request;
                            result.code = 1;
                            result.message = e.getMessage();
                            return result;
                        }
                    }
                }
                if (order == null) {
                    Log.e("PurchaseOrderList", "can't find order from server");
                    LoadResult result = new LoadResult();
                    result.request = request;
                    result.code = 2;
                    result.message = "order not found";
                    return result;
                }

                // The requesting user fills their side and otherUser, which may be null, fills the
                // other; orders not involving the user keep their current users.
                if (order.getSellerUserId() == request.user.getUserId()) {
                    order.setSeller(request.user);
                    order.setBuyer(request.otherUser);
                } else if (order.getBuyerUserId() == request.user.getUserId()) {
                    order.setBuyer(request.user);
                    order.setSeller(request.otherUser);
                }

                if (!offline) {
                    PurchaseOrderDao.saveOrder(order);
                }

                Log.d("PurchaseOrderList", "order successfully loaded, id:" + order.getId() + ",no:" + order.getOrderNo());
                LoadResult result = new LoadResult();
                result.request = request;
                result.code = 0;
                result.message = "";
                result.result = order;
                return result;
            } else {
                LoadResult result = new LoadResult();
                result.request = request;
                result.code = -1;
                result.message = "unknow error";
                result.result = null;
                return result;
            }
        }

        @Override
        protected void onPostExecute(LoadResult result) {
            loading = false;
            LoadRequest request = result.request;
            // Runs on the main thread, so the list and index are changed here for list results.
            if (request.mode == MODE_LIST) {
                if (result.code == 0) {
                    // A first page replaces the list; later pages merge into it, and orders
                    // already held are updated in place through addOrUpdate.
                    if (request.offset == 0) {
                        ordersByNo.clear();
                        PurchaseOrderList.this.clear();
                    }

                    ArrayList<PurchaseOrder> orderList = (ArrayList<PurchaseOrder>) result.result;
                    Log.d("PurchaseOrderList", "loading finished, count=" + orderList.size());
                    for (PurchaseOrder order : orderList) {
                        addOrUpdate(order);
                    }

                    hasMore = result.hasMore;
                    total = result.nextOffset;
                    // count is the number of orders in this page after filtering, not the list's
                    // new size.
                    notifyListLoaded(orderList.size(), result.hasMore, request.mode, request.user.getUserId(), request.role);
                } else {
                    notifyListFailed(result.code, result.message, request.user.getUserId(), request.role, request.offset);
                }
            } else if (request.mode == MODE_SINGLE) {
                // For an unknown mode neither branch runs and no listener is notified.
                if (result.code == 0) {
                    PurchaseOrder order = (PurchaseOrder) result.result;
                    if (order != null) {
                        // findOrder may already hold the order from doInBackground; addOrUpdate
                        // only runs if neither memory nor the local store has it.
                        PurchaseOrder existedOrder = findOrder(order.getOrderNo());
                        if (existedOrder == null) {
                            addOrUpdate(order);
                        }
                        notifyOrderLoaded(result.request.user.getUserId(), result.request.role, result.request.orderNo);
                    } else {
                        // A successful result without an order is reported as failure code 1.
                        notifyOrderFailed(1, "order no not found", request.user.getUserId(), request.role, request.orderNo);
                    }
                } else {
                    notifyOrderFailed(result.code, result.message, request.user.getUserId(), request.role, request.orderNo);
                }
            }

        }

    }

    /**
     * Removes one registration; because add refuses duplicates, this fully unregisters the
     * listener.
     */
    public void removeInsertListener(OrderInsertListener l) {
        if (insertListeners.contains(l)) {
            insertListeners.remove(l);
        }
    }

    public void removeListListener(OrderListListener l) {
        if (listListeners.contains(l)) {
            listListeners.remove(l);
        }
    }

    public void removeEventListener(OrderEventListener l) {
        if (eventListeners.contains(l)) {
            eventListeners.remove(l);
        }
    }

}
