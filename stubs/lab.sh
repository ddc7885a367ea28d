#!/bin/bash
# The device lab, a stand-in for a real network: two network namespaces on this machine joined by
# a veth pair, disc-app for the program and disc-dev for stand-in devices (stubs/DeviceStub.java).
# The addresses exist only inside the lab. Run as root; "stubs/lab.sh down" removes it.
set -e
if [ "$1" = down ]; then
    ip netns del disc-app
    ip netns del disc-dev
    exit 0
fi
ip netns add disc-app
ip netns add disc-dev
ip link add veth-app netns disc-app type veth peer name veth-dev netns disc-dev
ip -n disc-app addr add 10.77.0.1/24 dev veth-app
ip -n disc-dev addr add 10.77.0.2/24 dev veth-dev
ip -n disc-app link set lo up
ip -n disc-dev link set lo up
ip -n disc-app link set veth-app up
ip -n disc-dev link set veth-dev up
