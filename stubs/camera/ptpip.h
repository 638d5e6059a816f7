/*
 * Stand-in for the camera and its native PTP-IP SDK, which no registry serves: the socket
 * transport (libFTLPTPIP.so). It is the camera's end of the network, a listener on the camera
 * address, and the SDK's end, the descriptors that ControlFFIR's Java sockets hand over.
 */
#ifndef PTPIP_H
#define PTPIP_H

#include <stddef.h>
#include <stdint.h>

#define PTPIP_PORT_BASE    55740   /* command channel, opened by Open */
#define PTPIP_PORT_THROUGH 55741   /* live view, opened by InitiateOpenCapture */
#define PTPIP_PORT_EVENT   55742   /* event channel, opened by InitiateOpenCapture */

/* Camera end: listens on addr (dotted IPv4) on the three ports in a background thread.
 * Listening again on the same address does nothing. 0 on success. */
int ptpip_listen(const char *addr);

/* SDK end: keeps a connected socket that Java handed over. sock >= 0 is the descriptor, which
 * the SDK then owns (closed here if it is not the camera's); sock < 0 is minus the socket's
 * local port, for hosts whose Java gives no descriptor for a socket: the SDK keeps its own copy
 * of that socket. Returns the kept descriptor or -1. */
int ptpip_keep(int sock, int port);

/* 1 when fd is a socket connected to a peer; its address (network order) and port are returned. */
int ptpip_connected(int fd, uint32_t *peer_ip, int *peer_port);

/* The camera end of the connection whose SDK end is fd, waiting up to a second for the
 * listener to accept it; the connection is the caller's from then on. Returns its id or -1. */
int ptpip_camera_end(int fd);

/* Camera end writes; -1 once the connection is gone. */
int ptpip_send(int conn, const void *data, size_t len);

/* Camera end closes its side (the SDK end then reads end of stream). */
void ptpip_hangup(int conn);

#endif
