/*
 * tun64: the natives of com.zalnobex.kscvpn.pc.KscVpnTun on Linux /dev/net/tun.
 * Built by the Maven build into target/libtun64.so; KscVpn loads it with System.loadLibrary.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <string.h>
#include <unistd.h>
#include <sys/ioctl.h>
#include <linux/if.h>
#include <linux/if_tun.h>

/* Opens the TUN device dev (IFF_TUN, IFF_NO_PI); returns its fd, or -errno on failure. */
JNIEXPORT jint JNICALL Java_com_zalnobex_kscvpn_pc_KscVpnTun_tun_1open(JNIEnv *env, jobject obj, jstring dev)
{
	struct ifreq ifr;
	const char *name;
	int fd = open("/dev/net/tun", O_RDWR);
	if (fd < 0) {
		return -errno;
	}
	memset(&ifr, 0, sizeof(ifr));
	ifr.ifr_flags = IFF_TUN | IFF_NO_PI;
	name = (*env)->GetStringUTFChars(env, dev, NULL);
	strncpy(ifr.ifr_name, name, IFNAMSIZ - 1);
	(*env)->ReleaseStringUTFChars(env, dev, name);
	if (ioctl(fd, TUNSETIFF, &ifr) < 0) {
		int err = errno;
		close(fd);
		return -err;
	}
	return fd;
}

/* Closes the fd; returns 0 or errno. The device goes with it. */
JNIEXPORT jint JNICALL Java_com_zalnobex_kscvpn_pc_KscVpnTun_tun_1close(JNIEnv *env, jobject obj, jint fd, jstring dev)
{
	return close(fd) == 0 ? 0 : errno;
}

/* One packet into buf; 0 when none came within a second, so the reader can see its loop end. */
JNIEXPORT jint JNICALL Java_com_zalnobex_kscvpn_pc_KscVpnTun_tun_1read(JNIEnv *env, jobject obj, jint fd, jbyteArray buf, jint size)
{
	char packet[65536];
	struct pollfd pfd = { fd, POLLIN, 0 };
	int n = poll(&pfd, 1, 1000);
	if (n == 0 || (n < 0 && errno == EINTR)) {
		return 0;
	}
	if (n < 0) {
		return -1;
	}
	n = read(fd, packet, size < (int) sizeof(packet) ? size : (int) sizeof(packet));
	if (n < 0) {
		return errno == EINTR || errno == EAGAIN ? 0 : -1;
	}
	(*env)->SetByteArrayRegion(env, buf, 0, n, (jbyte *) packet);
	return n;
}

/* Writes one packet of len bytes. */
JNIEXPORT void JNICALL Java_com_zalnobex_kscvpn_pc_KscVpnTun_tun_1write(JNIEnv *env, jobject obj, jint fd, jbyteArray buf, jint len)
{
	jbyte *b = (*env)->GetByteArrayElements(env, buf, NULL);
	if (write(fd, b, len) < 0) {
		/* a packet the device refuses is dropped, as a network drops it */
	}
	(*env)->ReleaseByteArrayElements(env, buf, b, JNI_ABORT);
}
