/*
 * Stand-in for the notification-builder class of an outside library that no registry serves.
 * It keeps the member names its callers use and hands each one on to android.app.Notification.Builder.
 */
package remoteinput;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class d_2 {

    /** An action for b_2.b. */
    public static class a_2 {
        final Notification.Action action;

        a_2(Notification.Action action) {
            this.action = action;
        }

        public static class a_3 {
            private final Notification.Action.Builder builder;

            @SuppressWarnings("deprecation")
            public a_3(int icon, CharSequence title, PendingIntent intent) {
                builder = new Notification.Action.Builder(icon, title, intent);
            }

            public a_2 a() {
                return new a_2(builder.build());
            }
        }
    }

    /** The builder; the channel applies from O on. */
    @SuppressWarnings("deprecation")
    public static class b_2 {
        private final Notification.Builder builder;

        public b_2(Context context, String channelId) {
            builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(context, channelId)
                    : new Notification.Builder(context);
        }

        public void i(CharSequence title) {
            builder.setContentTitle(title);
        }

        public void h(CharSequence text) {
            builder.setContentText(text);
        }

        public void o(int icon) {
            builder.setSmallIcon(icon);
        }

        public void g(PendingIntent intent) {
            builder.setContentIntent(intent);
        }

        public void k(boolean ongoing) {
            builder.setOngoing(ongoing);
        }

        public void n(boolean showWhen) {
            builder.setShowWhen(showWhen);
        }

        public void l(int priority) {
            builder.setPriority(priority);
        }

        public void f(String category) {
            builder.setCategory(category);
        }

        public void p(int visibility) {
            builder.setVisibility(visibility);
        }

        public void m(int max, int progress, boolean indeterminate) {
            builder.setProgress(max, progress, indeterminate);
        }

        public void a(int icon, CharSequence title, PendingIntent intent) {
            builder.addAction(icon, title, intent);
        }

        public void b(a_2 action) {
            builder.addAction(action.action);
        }

        public Notification c() {
            return builder.build();
        }
    }
}
