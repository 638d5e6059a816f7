/*
 * Stand-in for the camera and its native PTP-IP SDK, which no registry serves: the socket
 * transport (libFTLPTPIP.so), see ptpip.h. Plain POSIX sockets and one listener thread.
 */
#include "ptpip.h"

#include <arpa/inet.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define MAX_CONNS 32
#define UNCLAIMED_SECONDS 30

static const int PORTS[3] = { PTPIP_PORT_BASE, PTPIP_PORT_THROUGH, PTPIP_PORT_EVENT };

struct conn {
    int used;
    int fd;                 /* camera end */
    int id;
    int claimed;
    time_t accepted;
    uint32_t peer_ip;       /* the SDK end's address and port */
    int peer_port;
    int port;               /* the camera port it came in on */
};

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static struct conn conns[MAX_CONNS];
static int next_id = 1;
static int listen_fds[3] = { -1, -1, -1 };
static char listen_addr[64];
static int listening;

static void conn_free(struct conn *c) {
    close(c->fd);
    c->used = 0;
}

static void *listener(void *arg) {
    (void) arg;
    for (;;) {
        struct pollfd p[3];
        pthread_mutex_lock(&mu);
        for (int i = 0; i < 3; i++) { p[i].fd = listen_fds[i]; p[i].events = POLLIN; p[i].revents = 0; }
        pthread_mutex_unlock(&mu);
        if (poll(p, 3, 1000) < 0 && errno != EINTR) break;
        for (int i = 0; i < 3; i++) {
            if (!(p[i].revents & POLLIN)) continue;
            struct sockaddr_in a;
            socklen_t al = sizeof a;
            int fd = accept(p[i].fd, (struct sockaddr *) &a, &al);
            if (fd < 0) continue;
            fcntl(fd, F_SETFD, FD_CLOEXEC);
            pthread_mutex_lock(&mu);
            struct conn *c = NULL;
            for (int k = 0; k < MAX_CONNS && !c; k++) if (!conns[k].used) c = &conns[k];
            if (c) {
                c->used = 1;
                c->fd = fd;
                c->id = next_id++;
                c->claimed = 0;
                c->accepted = time(NULL);
                c->peer_ip = a.sin_addr.s_addr;
                c->peer_port = ntohs(a.sin_port);
                c->port = PORTS[i];
            } else {
                close(fd);
            }
            pthread_mutex_unlock(&mu);
        }
        /* connections nobody took over (a Java socket whose hand-over failed) are dropped */
        pthread_mutex_lock(&mu);
        time_t now = time(NULL);
        for (int k = 0; k < MAX_CONNS; k++)
            if (conns[k].used && !conns[k].claimed && now - conns[k].accepted > UNCLAIMED_SECONDS) conn_free(&conns[k]);
        pthread_mutex_unlock(&mu);
    }
    return NULL;
}

int ptpip_listen(const char *addr) {
    struct in_addr in;
    if (!addr || inet_pton(AF_INET, addr, &in) != 1) {
        fprintf(stderr, "camera: not an IPv4 address: %s\n", addr ? addr : "(null)");
        return -1;
    }
    pthread_mutex_lock(&mu);
    if (listening && strcmp(listen_addr, addr) == 0) {
        pthread_mutex_unlock(&mu);
        return 0;
    }
    int fds[3];
    for (int i = 0; i < 3; i++) {
        struct sockaddr_in a;
        memset(&a, 0, sizeof a);
        a.sin_family = AF_INET;
        a.sin_addr = in;
        a.sin_port = htons(PORTS[i]);
        int one = 1;
        fds[i] = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
        setsockopt(fds[i], SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
        if (fds[i] < 0 || bind(fds[i], (struct sockaddr *) &a, sizeof a) < 0 || listen(fds[i], 8) < 0) {
            fprintf(stderr, "camera: cannot listen on %s:%d: %s\n", addr, PORTS[i], strerror(errno));
            for (int k = 0; k <= i; k++) if (fds[k] >= 0) close(fds[k]);
            pthread_mutex_unlock(&mu);
            return -1;
        }
    }
    for (int i = 0; i < 3; i++) {
        if (listen_fds[i] >= 0) close(listen_fds[i]);
        listen_fds[i] = fds[i];
    }
    snprintf(listen_addr, sizeof listen_addr, "%s", addr);
    if (!listening) {
        pthread_t t;
        pthread_create(&t, NULL, listener, NULL);
        pthread_detach(t);
        listening = 1;
    }
    pthread_mutex_unlock(&mu);
    fprintf(stderr, "camera: listening on %s ports %d-%d\n", addr, PORTS[0], PORTS[2]);
    return 0;
}

/* The IPv4 address and port of either end of a socket; a JVM's IPv6 socket holds IPv4 addresses
 * in their mapped form (::ffff:a.b.c.d). */
static int inet_port(int fd, int peer, uint32_t *ip) {
    struct sockaddr_storage s;
    socklen_t sl = sizeof s;
    int r = peer ? getpeername(fd, (struct sockaddr *) &s, &sl) : getsockname(fd, (struct sockaddr *) &s, &sl);
    if (r < 0) return -1;
    if (s.ss_family == AF_INET) {
        struct sockaddr_in *a = (struct sockaddr_in *) &s;
        if (ip) *ip = a->sin_addr.s_addr;
        return ntohs(a->sin_port);
    }
    if (s.ss_family == AF_INET6) {
        struct sockaddr_in6 *a = (struct sockaddr_in6 *) &s;
        if (!IN6_IS_ADDR_V4MAPPED(&a->sin6_addr)) return -1;
        if (ip) memcpy(ip, &a->sin6_addr.s6_addr[12], 4);
        return ntohs(a->sin6_port);
    }
    return -1;
}

int ptpip_connected(int fd, uint32_t *peer_ip, int *peer_port) {
    int port = inet_port(fd, 1, peer_ip);
    if (port < 0) return 0;
    if (peer_port) *peer_port = port;
    return 1;
}

int ptpip_keep(int sock, int port) {
    if (sock >= 0) {
        int peer;
        if (ptpip_connected(sock, NULL, &peer) && peer == port) return sock;
        close(sock);
        return -1;
    }
    /* the socket whose local port is -sock, connected to port */
    DIR *d = opendir("/proc/self/fd");
    if (!d) return -1;
    int found = -1;
    struct dirent *e;
    while ((e = readdir(d)) && found < 0) {
        int fd = atoi(e->d_name);
        struct stat st;
        if (e->d_name[0] == '.' || fd == dirfd(d) || fstat(fd, &st) < 0 || !S_ISSOCK(st.st_mode)) continue;
        int peer;
        if (inet_port(fd, 0, NULL) == -sock && ptpip_connected(fd, NULL, &peer) && peer == port) found = fd;
    }
    closedir(d);
    return found < 0 ? -1 : fcntl(found, F_DUPFD_CLOEXEC, 0);
}

int ptpip_camera_end(int fd) {
    uint32_t ip;
    int local = inet_port(fd, 0, &ip), port;
    if (local < 0 || !ptpip_connected(fd, NULL, &port)) return -1;
    for (int tries = 0; tries < 100; tries++) {
        pthread_mutex_lock(&mu);
        for (int k = 0; k < MAX_CONNS; k++) {
            struct conn *c = &conns[k];
            if (c->used && !c->claimed && c->peer_port == local && c->peer_ip == ip && c->port == port) {
                c->claimed = 1;
                int id = c->id;
                pthread_mutex_unlock(&mu);
                return id;
            }
        }
        pthread_mutex_unlock(&mu);
        usleep(10000);
    }
    return -1;
}

int ptpip_send(int conn, const void *data, size_t len) {
    pthread_mutex_lock(&mu);
    int r = -1;
    for (int k = 0; k < MAX_CONNS; k++) {
        if (conns[k].used && conns[k].id == conn) {
            const char *p = data;
            size_t done = 0;
            while (done < len) {
                ssize_t n = send(conns[k].fd, p + done, len - done, MSG_NOSIGNAL);
                if (n < 0 && errno == EINTR) continue;
                if (n <= 0) break;
                done += (size_t) n;
            }
            r = done == len ? 0 : -1;
            break;
        }
    }
    pthread_mutex_unlock(&mu);
    return r;
}

void ptpip_hangup(int conn) {
    pthread_mutex_lock(&mu);
    for (int k = 0; k < MAX_CONNS; k++)
        if (conns[k].used && conns[k].id == conn) conn_free(&conns[k]);
    pthread_mutex_unlock(&mu);
}
